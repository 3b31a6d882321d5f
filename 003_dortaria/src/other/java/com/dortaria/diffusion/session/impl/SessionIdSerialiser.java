/*
 * Writes a session ID as two 64-bit integers, server instance first and then value, and reads them
 * back in the same order to build a new SessionIdImpl.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionId}s.
 */
@Immutable
public class SessionIdSerialiser extends AbstractSerialiser<SessionId> {
    /**
     * Constructor.
     */
    public SessionIdSerialiser() {
        super(SessionId.class);
    }

    @Override
    public void write(OutputStream out, SessionId sessionId) throws IOException {
        // Only SessionIdImpl instances can be written; any other SessionId fails this cast with a
        // ClassCastException.
        EncodedDataCodec.writeInt64(out, ((SessionIdImpl) sessionId).getServerInstance());
        EncodedDataCodec.writeInt64(out, ((SessionIdImpl) sessionId).getValue());
    }

    @Override
    public SessionId readUnchecked(InputStream in) throws IOException {
        // These reads must keep the order of the writes above, or the server instance and the
        // value would be swapped.
        final long serverInstance = EncodedDataCodec.readInt64(in);
        final long value = EncodedDataCodec.readInt64(in);
        return new SessionIdImpl(serverInstance, value);
    }
}
