/*
 * Writes and reads a topic descendant event as the conversation ID through the injected
 * serialiser, then the topic path as an encoded string, then the notification type as its enum
 * ordinal in one byte. No topic specification follows. Reading takes the three fields back in the
 * same order.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicDescendantEvent}: the conversation ID, the
 * topic path, then one byte for the notification type.
 */
@Immutable
@CommandSerialiser(
        spec = "topic-descendant-event",
        valueType = TopicDescendantEvent.class)
public final class TopicDescendantEventSerialiser extends AbstractSerialiser<TopicDescendantEvent> {

    /**
     * Cached constants indexed by the type byte read from the stream; values() copies its array on
     * every call.
     */
    private static final TopicNotifications.TopicNotificationListener.NotificationType[] TYPES =
        TopicNotifications.TopicNotificationListener.NotificationType.values();

    private final ConversationIdSerialiser cSerialiser;

    /**
     * Constructor.
     *
     * @param cSerialiser the conversation ID serialiser
     */
    public TopicDescendantEventSerialiser(ConversationIdSerialiser cSerialiser) {
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicDescendantEvent event) throws IOException {
        cSerialiser.write(out, event.getCid());
        EncodedDataCodec.writeString(out, event.getTopicPath());
        // This is the last field; the ordinal must fit in a byte, and only 0 to 127 survive the
        // cast unchanged, for readUnchecked to index TYPES with it.
        EncodedDataCodec.writeByte(out, (byte) event.getEventType().ordinal());
    }

    @Override
    protected TopicDescendantEvent readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = cSerialiser.read(in);
        final String topicPath = EncodedDataCodec.readString(in);
        // The type byte is read last to match write, and a byte that is not a valid ordinal throws
        // ArrayIndexOutOfBoundsException.
        return new TopicDescendantEvent(cid, topicPath, TYPES[EncodedDataCodec.readByte(in)]);
    }
}
