package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.exceptions.InboundMessageException;

import java.nio.ByteBuffer;

/**
 * Callback interface used to send messages packed into a {@link ByteBuffer}
 * 
 */
public interface BufferMessageHandler {

    /**
     * Handle a packed buffer of messages.
     * 
     * @param buffer packed buffer of messages
     * @throws InboundMessageException
     */
    public void handleBufferMessage(ByteBuffer buffer)
        throws InboundMessageException;

}
