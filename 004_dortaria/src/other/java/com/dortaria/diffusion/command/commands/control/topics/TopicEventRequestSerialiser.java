/*
 * Serialises a TopicEventRequest as three fields in a fixed order: the topic path as an encoded
 * string, the event type as one byte, and the conversation ID taken from the request's context.
 * The event type passes through a private EnumConverter whose byte table is written out by hand.
 * Because of that, the wire values stay fixed whatever order the enum constants are declared in. A
 * single converter instance, held in a static field, is shared by every serialiser.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequest.TopicEventType;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link TopicEventRequest} objects.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "topic-event-request",
    valueType = TopicEventRequest.class
)
public final class TopicEventRequestSerialiser
    extends AbstractSerialiser<TopicEventRequest> {

    /** topic event type converter */
    private static final TopicEventTypeConverter
        TOPIC_EVENT_TYPE_CONVERTER = new TopicEventTypeConverter();

    /** conversation id serialiser */
    private final ConversationIdSerialiser conversationIDSerialiser;


    /**
     * Simple constructor.
     *
     * @param conversationIdSerialiser conversation id serialiser
     */
    public TopicEventRequestSerialiser(
        final ConversationIdSerialiser conversationIdSerialiser) {

        super(TopicEventRequest.class);
        this.conversationIDSerialiser = conversationIdSerialiser;
    }


    @Override
    public void write(
        final OutputStream out,
        final TopicEventRequest req)
        throws IOException {

        EncodedDataCodec.writeString(out, req.getTopicPath());
        // One byte is enough for the event type. For example, HAS_SUBSCRIBERS is written as 1 even
        // though it is the first constant declared in the enum.
        EncodedDataCodec.writeByte(out,
            TOPIC_EVENT_TYPE_CONVERTER.toByte(req.getEventType()));
        conversationIDSerialiser.write(out, req.getContext());
    }


    @Override
    protected TopicEventRequest readUnchecked(
        final InputStream in) throws IOException {

        final String topicPath = EncodedDataCodec.readString(in);
        // The byte is mapped back through the same converter, so the values read here are the ones
        // assigned in TopicEventTypeConverter.
        final TopicEventType eventType =
            TOPIC_EVENT_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final ConversationId cid = conversationIDSerialiser.read(in);

        return new TopicEventRequest(topicPath, eventType, cid);
    }


    /**
     * Topic event converter class.
     */
    private static final class TopicEventTypeConverter
        extends EnumConverter<TopicEventType> {

        /**
         * Simple constructor.
         */
        private TopicEventTypeConverter() {
            super(
                    TopicEventType.class,
                    new EnumConverter.ByteValues<TopicEventType>() {
                        @Override
                        public byte value(final TopicEventType e) {
                            // Each constant needs its own case here. A constant added to
                            // TopicEventType without one falls through to the default and makes
                            // the conversion throw IllegalArgumentException.
                            switch (e) {
                                case NO_SUBSCRIBERS:
                                    return 0;
                                case HAS_SUBSCRIBERS:
                                    return 1;
                                default:
                                    throw new IllegalArgumentException();
                            }
                        }
                    });
        }
    }

}
