/*
 * Adapts a WebSocket frame to the ExternalMessage interface. The constructor does all the parsing
 * once: it records the frame's readable size, reads header fields from the front of the buffer and
 * keeps the remaining bytes as the body. All fields are final, and the getters return them as
 * stored, the headers array included.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;

import java.nio.ByteBuffer;

public final class WebSocketTopicMessage implements ExternalMessage {

    private final byte theMessageType;

    private final byte[] theData;

    private final String[] theHeaders;

    private final TopicAliasMap theTopicAliasMap;

    private final int theOriginalMessageSize;

    /**
     * Create the WebSocket topic message.
     */
    public WebSocketTopicMessage(byte messageType, ByteBuffer buffer) {
        // Without an alias map, getHeaderTransformer returns null.
        this(messageType, buffer, null);
    }

    /**
     * Create the WebSocket topic message.
     */
    public WebSocketTopicMessage(byte messageType, ByteBuffer buffer, TopicAliasMap topicAliasMap) {
        // Recorded before headers are read, so it covers the whole readable frame, headers and
        // body.
        theOriginalMessageSize = buffer.remaining();

        theMessageType = messageType;
        // Header fields are read from the front first; whatever is left becomes the data.
        theHeaders = MessageUtils.splitUntil(buffer, (byte) 2, (byte) 1);
        theData = MessageUtils.getRemaining(buffer);
        theTopicAliasMap = topicAliasMap;

    }

    /**
     * @see com.dortaria.diffusion.message.ExternalMessage#getMessageType()
     */
    public byte getMessageType() {
        return theMessageType;
    }

    /**
     * @see com.dortaria.diffusion.message.ExternalMessage#getHeaders()
     */
    public String[] getHeaders() {
        return theHeaders;
    }

    /**
     * @see com.dortaria.diffusion.message.ExternalMessage#getData()
     */
    public byte[] getData() {
        return theData;
    }

    /**
     * @see com.dortaria.diffusion.message.ExternalMessage#getHeaderTransformer()
     */
    public MessageHeaderTransformer getHeaderTransformer() {
        // The alias map is returned as the header transformer and may be null.
        return theTopicAliasMap;
    }

    /**
     * @see com.dortaria.diffusion.message.ExternalMessage#getOriginalMessageSize()
     */
    public int getOriginalMessageSize() {
        return theOriginalMessageSize;
    }
}
