/*
 * Writes and reads a topic notification event as four fields in a fixed order. The conversation ID
 * goes through the injected conversation ID serialiser, the topic path is an encoded string, the
 * notification type is its enum ordinal in one byte, and the topic specification goes through the
 * injected protocol 12 specification serialiser. readUnchecked consumes the fields in exactly the
 * order write produces them, so a change to one method must be mirrored in the other.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol12TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicNotificationEvent} in the protocol 12 format:
 * the conversation ID, the topic path, one byte for the notification type,
 * then the topic specification.
 */
@Immutable
@CommandSerialiser(
        spec = "protocol12-topic-notification-event",
        valueType = TopicNotificationEvent.class)
public final class Protocol12TopicNotificationEventSerialiser extends AbstractSerialiser<TopicNotificationEvent> {

    /**
     * Indexed by the type byte read from the stream, and cached because values() copies the array
     * on each call; reordering the enum constants changes the encoded bytes.
     */
    private static final TopicNotifications.TopicNotificationListener.NotificationType[] TYPES =
        TopicNotifications.TopicNotificationListener.NotificationType.values();

    private final ConversationIdSerialiser cSerialiser;
    private final Protocol12TopicSpecificationSerialiser specificationSerialiser;

    /**
     * Constructor.
     *
     * @param cSerialiser the conversation ID serialiser
     * @param specificationSerialiser the topic specification serialiser
     */
    public Protocol12TopicNotificationEventSerialiser(
            ConversationIdSerialiser cSerialiser,
            Protocol12TopicSpecificationSerialiser specificationSerialiser) {
        this.cSerialiser = cSerialiser;
        this.specificationSerialiser = specificationSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicNotificationEvent event) throws IOException {
        cSerialiser.write(out, event.getCid());
        EncodedDataCodec.writeString(out, event.getTopicPath());
        // The cast keeps only the low eight bits, so ordinals from 0 to 127 are the ones that
        // reach the read side unchanged.
        EncodedDataCodec.writeByte(out, (byte) event.getEventType().ordinal());
        specificationSerialiser.write(out, event.getTopicSpecification());
    }

    @Override
    protected TopicNotificationEvent readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = cSerialiser.read(in);
        final String topicPath = EncodedDataCodec.readString(in);
        final TopicNotifications.TopicNotificationListener.NotificationType type =
            TYPES[EncodedDataCodec.readByte(in)];
        return new TopicNotificationEvent(cid, topicPath, type, specificationSerialiser.read(in));
    }
}
