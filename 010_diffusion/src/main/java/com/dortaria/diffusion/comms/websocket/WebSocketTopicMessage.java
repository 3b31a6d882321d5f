package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.message.ExternalMessage;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * Implementation of {@link ExternalMessage} for Web Socket Topic Messages.
 *
 */
final class WebSocketTopicMessage implements ExternalMessage {

    private final byte theMessageType;

    private final ByteBuffer theData;

    private final String[] theHeaders;

    private final TopicAliasMap theTopicAliasMap;

    /**
     * Constructor.
     *
     * @param messageType the type of the message.
     * @param messageData the message data. Note that the message data will be
     *        processed and an arbitrary number of headers will be extracted
     *        from the beginning of the message data.
     */
    public WebSocketTopicMessage(final byte messageType, final ByteBuffer messageData) {
        // Without an alias map, getTopicAliasMap returns null.
        this(messageType, messageData, null);
    }

    /**
     * Constructor.
     *
     * @param messageType the type of the message.
     * @param messageData the message data. Note that the message data will be
     *        processed and an arbitrary number of headers will be extracted
     *        from the beginning of the message data.
     * @param topicAliasMap the topic alias map, if any.
     */
    public WebSocketTopicMessage(
        final byte messageType,
        final ByteBuffer messageData,
        final TopicAliasMap topicAliasMap) {

        theMessageType = messageType;
        // headers are separated by 2 and terminated by 1
        theHeaders = MessageUtils
            .splitUntil(messageData, (byte) 2, (byte) 1);
        // The slice shares content with messageData, starting from the position splitUntil left it
        // at. Swapping this line with the header split changes what getData returns. Later writes
        // to the backing bytes are visible through theData, but its position and limit are
        // independent.
        theData = messageData.slice();
        theTopicAliasMap = topicAliasMap;
    }

    @Override
    public byte getMessageType() {
        return theMessageType;
    }

    @Override
    public String[] getHeaders() {
        // Returns the array itself, so changes made by a caller are seen by every other caller.
        return theHeaders;
    }

    @Override
    public ByteBuffer getData() {
        return theData;
    }

    @Override
    public TopicAliasMap getTopicAliasMap() {
        return theTopicAliasMap;
    }
}
