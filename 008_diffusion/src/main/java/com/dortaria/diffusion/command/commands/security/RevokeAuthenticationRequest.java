package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Message for requesting that the authentication on a session is revoked.
 *
 */
@Immutable
public final class RevokeAuthenticationRequest extends AbstractSessionIdRequest {
    /**
     * Constructor.
     *
     * @param sessionId
     */
    public RevokeAuthenticationRequest(InternalSessionId sessionId) {
        // The session id is the only state, and AbstractSessionIdRequest holds it.
        super(sessionId);
    }
}
