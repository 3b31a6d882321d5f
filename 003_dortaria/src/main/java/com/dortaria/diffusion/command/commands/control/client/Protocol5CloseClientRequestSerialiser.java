package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link CloseClientRequest} in the protocol 5 format:
 * the session ID only. A close request of this format has no reason, so it
 * reads with an empty reason.
 */
@Immutable
public final class Protocol5CloseClientRequestSerialiser extends AbstractSessionIdRequestSerialiser<CloseClientRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            the session ID serialiser
     */
    public Protocol5CloseClientRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(CloseClientRequest.class, sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, CloseClientRequest value) {
        // The session ID is all this format holds.
    }

    @Override
    protected CloseClientRequest completeRead(InputStream in, InternalSessionId sessionId) {
        return new CloseClientRequest(sessionId, "");
    }
}
