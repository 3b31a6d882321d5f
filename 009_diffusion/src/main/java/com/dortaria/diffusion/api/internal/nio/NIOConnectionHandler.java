package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.nio.BufferMessageHandler;

/**
 * Interface for a MessageHandler that is NIO based and can pack and unpack
 * messages from buffers.
 */
public interface NIOConnectionHandler extends BufferMessageHandler {

    /**
     * Retrieves the buffer size to be used for reading data.
     * 
     * @return the buffer size to be used for reading data.
     */
    int getInputBufferSize();

    /**
     * Retrieves the buffer size to be used for writing data.
     * 
     * @return the buffer size to be used for writing data.
     */
    int getOutputBufferSize();

    /**
     * Called when the connection has been closed.
     */
    void connectionClosed();

    /**
     * Called when the connection has been lost.
     */
    void connectionLost();
}
