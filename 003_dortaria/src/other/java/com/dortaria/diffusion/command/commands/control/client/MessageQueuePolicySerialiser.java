/*
 * Writes a MessageQueuePolicy as three fields: a conflated flag byte (1 or 0), a throttler type
 * code byte, and a 32-bit throttling limit. Reading always consumes all three fields. It builds an
 * unconstrained policy when the flag is 0, and otherwise a throttled policy from the type and
 * limit.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link MessageQueuePolicy}.
 */
@Immutable
public final class MessageQueuePolicySerialiser extends AbstractSerialiser<MessageQueuePolicy> {

    private final ByteEnumConverter<MessageQueuePolicy.ThrottlerType> throtlerTypeConverter =
        ByteEnumConverter.forClass(MessageQueuePolicy.ThrottlerType.class);

    /**
     * Constructor.
     *
     */
    public MessageQueuePolicySerialiser() {
        super(MessageQueuePolicy.class);
    }

    @Override
    public void write(OutputStream out, MessageQueuePolicy value) throws IOException {
        // The flag is written as 1 for true and 0 for false.
        EncodedDataCodec.writeByte(out, (byte)(value.isConflated() ? 1 : 0));
        EncodedDataCodec.writeByte(out, value.getThrottlerType().getCode());
        EncodedDataCodec.writeInt32(out, value.getThrottlingLimit());
    }

    @Override
    public MessageQueuePolicy readUnchecked(InputStream in) throws IOException {
        // Any non-zero byte reads as true, so a 1 or a 5 both count as conflated.
        final boolean conflated = !(EncodedDataCodec.readByte(in) == 0);
        final MessageQueuePolicy.ThrottlerType type = this.throtlerTypeConverter.fromCode(EncodedDataCodec.readByte(in));
        final int throttlingLimit = EncodedDataCodec.readInt32(in);

        // The type and limit have already been read before this check, so the stream ends up past
        // the whole record even when they are discarded. For example, bytes 0, <code>, 100 yield
        // an unconstrained policy.
        if (!conflated) {
            return MessageQueuePolicyImpl.unconstrained();
        }

        // With a non-zero flag, the type code and limit read above, for example 100, go to
        // createThrottled.
        return MessageQueuePolicyImpl.createThrottled(type, throttlingLimit);
    }
}
