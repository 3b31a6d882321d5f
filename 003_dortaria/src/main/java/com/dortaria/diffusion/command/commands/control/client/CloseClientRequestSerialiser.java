/*
 * Serialises CloseClientRequest on top of the session-ID request serialiser. The only field it
 * adds is the close reason string. completeRead receives the session ID from the base class and
 * pairs it with the reason it reads.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link CloseClientRequest}.
 */
@Immutable
public final class CloseClientRequestSerialiser extends AbstractSessionIdRequestSerialiser<CloseClientRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            the session ID serialiser
     */
    public CloseClientRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(CloseClientRequest.class, sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, CloseClientRequest value) throws IOException {
        // The reason is the only field added after the session ID, so completeRead must consume
        // exactly one string to stay aligned with this write.
        EncodedDataCodec.writeString(out, value.getReason());
    }

    @Override
    protected CloseClientRequest completeRead(InputStream in, InternalSessionId sessionId) throws IOException {
        final String reason = EncodedDataCodec.readString(in);
        return new CloseClientRequest(sessionId, reason);
    }
}
