/*
 * Encodes a lock request as a name, a 64-bit request id and a scope byte. It also owns the scope
 * byte mapping that SessionLockAcquisitionSerialiser reuses. The read side consumes the fields in
 * the order write produces them, so the two methods must change together.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a {@link SessionLockRequest}: the lock name, the request id, then the scope.
 */
@Immutable
@CommandSerialiser(spec = "session-lock-request", valueType = SessionLockRequest.class)
public final class SessionLockRequestSerialiser extends AbstractSerialiser<SessionLockRequest> {

    /**
     * The wire values of the lock scopes, shared with {@link SessionLockAcquisitionSerialiser}.
     */
    static final EnumConverter<Session.SessionLockScope> SCOPE_CONVERTER =
        new EnumConverter.Builder<>(Session.SessionLockScope.class)
            .bimap(0, Session.SessionLockScope.UNLOCK_ON_SESSION_LOSS)
            .bimap(1, Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS)
            .build();

    @Override
    public void write(OutputStream out, SessionLockRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getRequestId());
        // UNLOCK_ON_SESSION_LOSS is written as 0 and UNLOCK_ON_CONNECTION_LOSS as 1. Changing the
        // mapping also changes the encoding of lock acquisitions.
        EncodedDataCodec.writeByte(out, SCOPE_CONVERTER.toByte(value.getScope()));
    }

    @Override
    protected SessionLockRequest readUnchecked(InputStream in) throws IOException {
        // Fields are read in written order, and the final byte is mapped back through the same
        // bimap, so a 1 reads as UNLOCK_ON_CONNECTION_LOSS.
        final String lockName = EncodedDataCodec.readString(in);
        final long requestId = EncodedDataCodec.readInt64(in);
        return new SessionLockRequest(lockName, requestId, SCOPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
    }
}
