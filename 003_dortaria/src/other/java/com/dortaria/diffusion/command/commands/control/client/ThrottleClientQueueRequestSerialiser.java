/*
 * Adds a throttler type and a throttling limit to a session id request: the type as its one-byte
 * code, then the limit as a 32-bit integer. completeRead receives the session id already decoded
 * and reads these two values back in the same order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy.ThrottlerType;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ThrottleClientQueueRequest}.
 */
@Immutable
public final class ThrottleClientQueueRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<ThrottleClientQueueRequest> {
    /**
     * Maps a throttler type byte code back to its enum value during completeRead; built once per
     * serialiser instance.
     */
    private final ByteEnumConverter<ThrottlerType> throtlerTypeConverter = ByteEnumConverter.forClass(ThrottlerType.class);

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            the serialiser for the SessionId.
     */
    public ThrottleClientQueueRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(ThrottleClientQueueRequest.class, sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, ThrottleClientQueueRequest value) throws IOException {
        writeByte(out, value.getThrottlerType().getCode());
        // Written after the type byte, so completeRead must read the type first and the limit
        // second.
        writeInt32(out, value.getThrottlingLimit());
    }

    @Override
    protected ThrottleClientQueueRequest completeRead(InputStream in, SessionId sessionId)
            throws IOException {
        // Each throttler type travels as the code returned by its getCode, which the converter
        // maps back to the enum.
        final ThrottlerType type = throtlerTypeConverter.fromCode(readByte(in));
        final int throttlingLimit = readInt32(in);
        return new ThrottleClientQueueRequest(sessionId, type, throttlingLimit);
    }
}
