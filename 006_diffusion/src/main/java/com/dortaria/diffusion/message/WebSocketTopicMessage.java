package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;

import java.nio.ByteBuffer;

/**
 * An {@link ExternalMessage} prepared for use by a WebSocket client.
 */
public final class WebSocketTopicMessage implements ExternalMessage {

    /**
     * The type of the message.
     */
    private final byte theMessageType;

    /**
     * The message data.
     */
    private final ByteBuffer theData;

    /**
     * The message headers.
     */
    private final String[] theHeaders;

    /**
     * The Topic alias map.
     */
    private final TopicAliasMap theTopicAliasMap;

    /**
     * The size of the original message.
     */
    private final int theOriginalMessageSize;

    /**
     * Constructor.
     *
     * @param messageType the type of the message.
     * @param buffer the data of the message.
     */
    public WebSocketTopicMessage(byte messageType, ByteBuffer buffer) {
        this(messageType, buffer, null);
    }

    /**
     * Constructor.
     *
     * @param messageType the type of the message.
     * @param buffer the data of the message.
     * @param topicAliasMap the Topic alias map for mapping the headers.
     */
    public WebSocketTopicMessage(
            byte messageType,
            ByteBuffer buffer,
            TopicAliasMap topicAliasMap) {

        this.theOriginalMessageSize = buffer.remaining();
        this.theMessageType = messageType;
        theHeaders =
            MessageUtils.splitUntil(
                buffer,
                (byte) 2,
                (byte) 1);
        this.theData = buffer.slice();
        this.theTopicAliasMap = topicAliasMap;
    }

    @Override
    public byte getMessageType() {
        return theMessageType;
    }

    @Override
    public String[] getHeaders() {
        return theHeaders;
    }

    @Override
    public ByteBuffer getData() {
        return theData;
    }

    @Override
    public MessageHeaderTransformer getHeaderTransformer() {
        return theTopicAliasMap;
    }

    @Override
    public int getOriginalMessageSize() {
        return theOriginalMessageSize;
    }
}
