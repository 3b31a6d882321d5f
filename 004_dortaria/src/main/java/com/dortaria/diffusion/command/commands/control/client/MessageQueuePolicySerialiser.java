/*
 * Writes a queue policy as a conflated flag byte, a throttler-type byte from
 * ThrottlerTypeConverter and a 32-bit limit. It reads the same three fields back in that order and
 * then rebuilds the policy through the MessageQueuePolicyImpl factories.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialise a {@link MessageQueuePolicy}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "message-queue-policy",
    valueType = MessageQueuePolicy.class
)
public final class MessageQueuePolicySerialiser extends AbstractSerialiser<MessageQueuePolicy> {
    private final ThrottlerTypeConverter throttlerTypeConverter = new ThrottlerTypeConverter();

    /**
     * Constructor.
     */
    public MessageQueuePolicySerialiser() {
        super(MessageQueuePolicy.class);
    }

    @Override
    public void write(OutputStream out, MessageQueuePolicy value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) (value.isConflated() ? 1 : 0));
        EncodedDataCodec.writeByte(out, throttlerTypeConverter.toByte(value.getThrottlerType()));
        EncodedDataCodec.writeInt32(out, value.getThrottlingLimit());
    }

    @Override
    public MessageQueuePolicy readUnchecked(InputStream in) throws IOException {
        // Any non-zero byte counts as conflated, although write only emits 1 or 0.
        final boolean conflated = EncodedDataCodec.readByte(in) != 0;
        // All three fields are read even for an unconflated policy, so the stream is left
        // positioned after this value.
        final MessageQueuePolicy.ThrottlerType type = throttlerTypeConverter.fromByte(EncodedDataCodec.readByte(in));
        final int throttlingLimit = EncodedDataCodec.readInt32(in);

        if (!conflated) {
            // An unconflated policy decodes to the shared unconstrained instance, ignoring the
            // type and limit that were read.
            return MessageQueuePolicyImpl.unconstrained();
        }

        return MessageQueuePolicyImpl.createThrottled(type, throttlingLimit);
    }
}
