package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.InboundConnectionController;
import com.dortaria.diffusion.connection.NIOConnectionChannel;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This class represents a combination of connection handler and controller for
 * an inbound channel.
 */
public final class NIOInboundConnectionController
        extends NIOConnectionController
        implements InboundConnectionController {
    /**
     * The write timeout.
     */
    private long theWriteTimeout = 0L;

    /**
     * Construct.
     * 
     * @param channel
     *            the NIOSocketChannel
     * @param connectionHandler
     *            a handler for events on this channel
     * @param writeTimeout
     *            the write timeout
     * @throws Exception
     *             if an error occurs
     */
    public NIOInboundConnectionController(final SocketChannel channel,
            final NIOInboundConnectionHandler connectionHandler,
            final long writeTimeout)
            throws Exception {
        super(connectionHandler);
        createConnectionChannel(channel);
        theWriteTimeout = writeTimeout;
    }

    /**
     * @return the NIOInboundConnectionHandler.
     */
    NIOInboundConnectionHandler getInboundConnectionHandler() {
        return (NIOInboundConnectionHandler) getConnectionHandler();
    }

    /**
     * Finally accepts a connection. It reads the incoming connect message,
     * passes the channel to its handler and registers with the selector when
     * accepted.
     * 
     * @throws Exception
     *             if an error occurs
     */
    @Override
    public void acceptConnection()
            throws Exception {
        NIOConnectionChannel channel = getChannel();
        // Blocking mode makes read wait for data during the handshake. Non-blocking mode is
        // restored before the channel is registered with the selector.
        channel.configureBlocking(true);
        ByteBuffer buffer = channel.getInputBuffer();
        try {
            while (true) {
                int bytesRead = channel.read();
                if (bytesRead == -1) {
                    throw new APIException(
                            "EOF reached on inbound connection");
                }
                if (bytesRead != 0) {
                    // Check whether the zero byte ending the connect message was received
                    int position = buffer.position();
                    // Scan from the start up to the bytes read so far, because the zero byte may
                    // have arrived in any earlier read.
                    buffer.position(0);
                    boolean found = false;
                    while (buffer.position() < position) {
                        if (buffer.get() == 0) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // Flip leaves the buffer holding exactly the received bytes, ready for the
                        // handler to read from position 0.
                        buffer.flip();
                        break;
                    }
                }
            }
            getInboundConnectionHandler().accept(channel);
            setConnected(true);
            channel.configureBlocking(false);
            // Registration comes only after a successful accept and after the switch to
            // non-blocking mode. A selector rejects channels that are still blocking.
            APIConnectionSelector.register(this);
        } catch (Throwable ex) {
            // Any failure is wrapped as an APIException, including EOF and errors thrown by the
            // handler.
            throw new APIException("Error accepting inbound connection", ex);
        }
    }

    @Override
    protected long getWriteTimeout() {
        return theWriteTimeout;
    }
}
