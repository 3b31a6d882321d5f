/*
 * Serialises RevokeAuthenticationRequest, whose only content is a session id, on top of
 * AbstractSessionIdRequestSerialiser, which is given the SessionIdSerialiser. The two hooks here
 * add nothing to the encoding: completeWrite writes no bytes and completeRead builds the request
 * straight from the session id it is handed.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequestSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link RevokeAuthenticationRequest}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "revoke-authentication-request", valueType = RevokeAuthenticationRequest.class)
public final class RevokeAuthenticationRequestSerialiser
    extends AbstractSessionIdRequestSerialiser<RevokeAuthenticationRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     */
    public RevokeAuthenticationRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, RevokeAuthenticationRequest request) {
        // No further fields
    }

    @Override
    protected RevokeAuthenticationRequest completeRead(InputStream in, InternalSessionId sessionId)
        throws IOException {
        // No bytes are read from the stream here, which keeps the read side in step with
        // completeWrite writing none.
        return new RevokeAuthenticationRequest(sessionId);
    }
}
