/*
 * Reads must consume exactly the fields that write produces, in the same order and widths. A
 * change on one side only would misread every later field. The scope byte comes from the converter
 * held by SessionLockRequestSerialiser, so acquisitions and requests encode a scope identically.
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
 * Serialiser for a {@link SessionLockAcquisition}: the lock name, the sequence, then the scope.
 */
@Immutable
@CommandSerialiser(spec = "session-lock-acquisition", valueType = SessionLockAcquisition.class)
public final class SessionLockAcquisitionSerialiser extends AbstractSerialiser<SessionLockAcquisition> {

    @Override
    public void write(OutputStream out, SessionLockAcquisition value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getSequence());
        // The shared bimap writes 0 for UNLOCK_ON_SESSION_LOSS and 1 for
        // UNLOCK_ON_CONNECTION_LOSS.
        EncodedDataCodec.writeByte(out, SessionLockRequestSerialiser.SCOPE_CONVERTER.toByte(value.getScope()));
    }

    @Override
    protected SessionLockAcquisition readUnchecked(InputStream in) throws IOException {
        // The name and the sequence are read into locals first, matching the written order, before
        // the trailing scope byte is decoded.
        final String lockName = EncodedDataCodec.readString(in);
        final long sequence = EncodedDataCodec.readInt64(in);
        return new SessionLockAcquisition(
            lockName, sequence, SessionLockRequestSerialiser.SCOPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
    }
}
