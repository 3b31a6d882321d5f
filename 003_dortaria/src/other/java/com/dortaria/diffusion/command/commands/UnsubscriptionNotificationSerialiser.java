/*
 * Encodes an UnsubscriptionNotification as the topic id, written by the injected
 * TopicIdSerialiser, followed by one byte for the reason's code. Reading consumes the two fields
 * in the same order and rebuilds the notification.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.TopicIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises an {@link UnsubscriptionNotification}
 */
public final class UnsubscriptionNotificationSerialiser extends
        AbstractSerialiser<UnsubscriptionNotification> {

    private final TopicIdSerialiser theTopicIdSerialiser;
    /**
     * Built in the constructor from Topics.UnsubscribeReason to map reason codes back to
     * constants.
     */
    private final ByteEnumConverter<Topics.UnsubscribeReason> theReasonConverter;

    public UnsubscriptionNotificationSerialiser(
            TopicIdSerialiser topicIdSerialiser
            ) {
        super(UnsubscriptionNotification.class);
        theReasonConverter =
                ByteEnumConverter.forClass(Topics.UnsubscribeReason.class);
        theTopicIdSerialiser = topicIdSerialiser;
    }

    @Override
    public void write(OutputStream out,
            UnsubscriptionNotification notification) throws IOException {
        theTopicIdSerialiser.write(out, notification.getTopicId());
        // The reason travels as its getCode() byte, not its ordinal, so readUnchecked decodes it
        // through the converter.
        EncodedDataCodec.writeByte(out, notification.getReason().getCode());
    }

    @Override
    protected UnsubscriptionNotification readUnchecked(InputStream in)
            throws IOException {

        // Arguments are evaluated left to right, so the topic id is consumed before the reason
        // byte, the same order write uses.
        return new UnsubscriptionNotification(
                theTopicIdSerialiser.read(in),
                theReasonConverter.fromCode(EncodedDataCodec.readByte(in))
                );
    }
}
