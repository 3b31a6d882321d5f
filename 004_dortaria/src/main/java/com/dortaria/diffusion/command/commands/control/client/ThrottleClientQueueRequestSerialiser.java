/*
 * Encodes a throttle request as the session id, handled through the base serialiser, followed by a
 * throttler type byte and a 32-bit limit. It reads them back in the same order into a new request.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy.ThrottlerType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for Throttle Client Queue request.
 */
@Immutable
@CommandSerialiser(
        spec = "throttle-client-queue-request",
        valueType = ThrottleClientQueueRequest.class)
public final class ThrottleClientQueueRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<ThrottleClientQueueRequest> {

    /**
     * Throttler type converter.
     */
    private final ThrottlerTypeConverter throttlerTypeConverter =
            new ThrottlerTypeConverter();

    /**
     * Constructor.
     * @param sessionIdSerialiser the serialiser to encode session id
     */
    public ThrottleClientQueueRequestSerialiser(
            final SessionIdSerialiser sessionIdSerialiser) {
        super(ThrottleClientQueueRequest.class, sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(
            OutputStream out,
            ThrottleClientQueueRequest value) throws IOException {

        // The type byte must come before the limit because completeRead reads them in that order.
        // For example, MESSAGES_PER_SECOND with limit 500 writes byte 1 and then 500 as an int32.
        EncodedDataCodec.writeByte(out, throttlerTypeConverter.toByte(value.getThrottlerType()));
        EncodedDataCodec.writeInt32(out, value.getThrottlingLimit());
    }

    @Override
    protected ThrottleClientQueueRequest completeRead(
            InputStream in,
            InternalSessionId sessionId) throws IOException {

        // Decodes the type with the same converter class that encoded it, so the byte codes match
        // on both ends.
        final ThrottlerType type =
                throttlerTypeConverter.fromByte(EncodedDataCodec.readByte(in));
        // The limit is taken as a signed 32-bit value with no range check at this point.
        final int throttlingLimit = EncodedDataCodec.readInt32(in);
        return new ThrottleClientQueueRequest(sessionId, type, throttlingLimit);
    }

}
