package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * A description of a session.
 *
 */
public interface SessionDescription extends AuthenticatedPrincipal, Journable {

    /**
     * @return the type of connection used by this session.
     */
    InternalConnectionType getConnectionType();

    /**
     * @return the protocol version of the connection used by this session.
     */
    ProtocolVersion getProtocolVersion();

    /**
     * @return the internal session ID.
     */
    InternalSessionId getSessionId();
}
