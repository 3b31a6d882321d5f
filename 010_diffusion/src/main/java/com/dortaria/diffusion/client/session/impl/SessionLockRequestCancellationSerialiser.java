/*
 * Encodes a lock request cancellation as a string followed by a 64-bit id, with no scope byte, and
 * decodes it in the same order. The two methods must change together, or every read after a change
 * misaligns.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a {@link SessionLockRequestCancellation}: the lock name, then the request id.
 */
@Immutable
@CommandSerialiser(spec = "session-lock-request-cancellation", valueType = SessionLockRequestCancellation.class)
public final class SessionLockRequestCancellationSerialiser
    extends AbstractSerialiser<SessionLockRequestCancellation> {

    @Override
    public void write(OutputStream out, SessionLockRequestCancellation value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        // The id is written as a full 64-bit value, so any long request id round-trips unchanged.
        EncodedDataCodec.writeInt64(out, value.getRequestId());
    }

    @Override
    protected SessionLockRequestCancellation readUnchecked(InputStream in) throws IOException {
        // The name precedes the id on the stream, so it must be read first. The id is then read
        // inside the constructor call.
        final String lockName = EncodedDataCodec.readString(in);
        return new SessionLockRequestCancellation(lockName, EncodedDataCodec.readInt64(in));
    }
}
