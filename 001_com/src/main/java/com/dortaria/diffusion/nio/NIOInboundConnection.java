package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.connection.ConnectionException;

/**
 * This interface defines the base functionality of an inbound connection to the
 * Diffusion server.
 */
public interface NIOInboundConnection extends NIOConnection, BufferMessageHandler {

    /**
     * Called by the processors to handle additional data contained in the first
     * buffer. The extra buffer is there if we have already started to receive
     * messages from the client, and as the buffer filler may read more data
     * then necessary, it will have contained the extra buffer, and therefore we
     * must continue processing the extra buffer.
     * 
     * @throws ConnectionException
     *             if there is a problem processing the buffer.
     */
    void processInitialBuffer() throws ConnectionException;

    /**
     * Accept a connection if there was no error, or throw some type of
     * connection exception. Being thrown a connection exception, the
     * connection will be closed in some way.
     * 
     * @return was the plugin ready to accept a message - if not we have to wait before processing any more messages!
     * 
     * @throws ConnectionException if there was a problem with the connection.
     */
    boolean accept() throws ConnectionException;

}
