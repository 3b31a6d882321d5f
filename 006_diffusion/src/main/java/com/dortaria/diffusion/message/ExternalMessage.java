package com.dortaria.diffusion.message;

import java.nio.ByteBuffer;

/**
 * A raw unprocessed message from a data source.
 *
 */
public interface ExternalMessage {

    /**
     * @return the message type.
     */
    public byte getMessageType();

    /**
     * @return the message headers.
     */
    public String[] getHeaders();

    /**
     * @return the message data.
     */
    public ByteBuffer getData();

    /**
     * Support for transforming headers.
     *
     * @return the header transformer.
     */
    public MessageHeaderTransformer getHeaderTransformer();

    /**
     * @return Return the size of the original message. This may differ from the actual message size including any
     *         transformations and padding added to the data buffer.
     */
    public int getOriginalMessageSize();
}
