/*
 * Encodes topic event requests as three fields in order: the topic path string, one event-type
 * byte and the conversation ID taken from the request's context. Decoding reads the same three
 * fields in the same order and passes them to the constructor in that order. The event-type
 * converter is static and shared, and the conversation ID serialiser is injected through the
 * constructor.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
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
 * Serialiser for {@link TopicEventRequest}.
 */
@Immutable
@CommandSerialiser(
        spec = "topic-event-request",
        valueType = TopicEventRequest.class)
public final class TopicEventRequestSerialiser extends AbstractSerialiser<TopicEventRequest> {

    /**
     * Converter for {@link com.dortaria.diffusion.command.commands.control.topics.TopicEventRequest.TopicEventType}.
     */
    private static final EnumConverter<TopicEventRequest.TopicEventType> TOPIC_EVENT_TYPE_CONVERTER =
        new EnumConverter.Builder<>(TopicEventRequest.TopicEventType.class)
        .bimap(0, TopicEventRequest.TopicEventType.NO_SUBSCRIBERS)
        .bimap(1, TopicEventRequest.TopicEventType.HAS_SUBSCRIBERS)
        .build();

    /**
     * Conversation ID serialiser.
     */
    private final ConversationIdSerialiser conversationIDSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser
     */
    public TopicEventRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        conversationIDSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicEventRequest req) throws IOException {
        EncodedDataCodec.writeString(out, req.getTopicPath());
        // The event type takes one byte from the static converter, so NO_SUBSCRIBERS is written as
        // 0 and HAS_SUBSCRIBERS as 1.
        EncodedDataCodec.writeByte(out, TOPIC_EVENT_TYPE_CONVERTER.toByte(req.getEventType()));
        // The context is written last, in the same conversation ID format that the registration
        // request serialiser uses.
        conversationIDSerialiser.write(out, req.getContext());
    }

    @Override
    protected TopicEventRequest readUnchecked(InputStream in) throws IOException {
        String topicPath = EncodedDataCodec.readString(in);
        // The byte is decoded with the same converter, so byte 1 yields HAS_SUBSCRIBERS. The
        // conversation ID is read only after this byte, which keeps the stream in step with write.
        TopicEventRequest.TopicEventType eventType = TOPIC_EVENT_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        ConversationId cid = conversationIDSerialiser.read(in);
        return new TopicEventRequest(topicPath, eventType, cid);
    }
}
