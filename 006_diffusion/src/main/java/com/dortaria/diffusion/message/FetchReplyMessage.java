/*
 * Represents a fetch reply as a topic message of type 34 that reports itself both as a topic load
 * and as a fetch reply. It can be built empty for a topic, decoded from a buffer or an external
 * message, or copied from another topic message with extra headers appended.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A fetch reply message.
 *
 */
public class FetchReplyMessage extends TopicMessageImpl {

    /**
     * Constructor.
     *
     * @param topic
     * @param capacity
     * @throws MessageException
     */
    public FetchReplyMessage(String topic, int capacity) throws MessageException {
        super((byte) 34, capacity, null, topic);
    }

    /**
     * Constructor.
     * @param message
     * @param additionalHeaders
     * @throws MessageException
     */
    public FetchReplyMessage(TopicMessage message, List<String> additionalHeaders) throws MessageException {
        // The source must be a TopicMessageImpl or the cast throws ClassCastException; the
        // capacity adds 50 bytes of headroom, so a 200-byte source gives 250.
        super((byte) 34,
              ((TopicMessageImpl) message).capacity() + (50), // some extra padding for headers.
              null,
              message.getTopicName());

        List<String> headers;
        // Extra headers go into a new list after the source's headers, leaving the source's list
        // unchanged; with none, the source's list is passed on as is.
        if(additionalHeaders != null && additionalHeaders.size() > 0) {
            headers = new ArrayList<>(message.getHeaders());
            headers.addAll(additionalHeaders);
        } else {
            headers = message.getHeaders();
        }

        setHeaders(headers);
        setBodyFromMessage((TopicMessageImpl) message);
        setFragmentSize(message.getFragmentSize());
        setFragmentedMessageLifecycle(message.getFragmentedMessageLifecycle());
    }

    /**
     * @param buffer
     * @param aliasMap
     * @throws MessageException
     */
    public FetchReplyMessage(ByteBuffer buffer, TopicAliasMap aliasMap) throws MessageException {
        super(MessageUtils.getMessageType(buffer),
              buffer,
              aliasMap);
    }

    /**
     * Constructor.
     * @param message
     * @throws MessageException
     */
    public FetchReplyMessage(ExternalMessage message) throws MessageException {
        super(message);
    }

    @Override
    public final boolean isTopicLoad() {
        return true;
    }

    @Override
    public boolean isFetchReply() {
        return true;
    }

    @Override
    TopicMessageImpl newDuplicateMessage(TopicAliasMap topicAliasMap, int capacity) throws MessageException {
        // Ignores the alias map argument and always creates a type 34 reply with no alias map.
        return new FetchReplyMessage(getTopicName(),
                                     capacity);
    }
}
