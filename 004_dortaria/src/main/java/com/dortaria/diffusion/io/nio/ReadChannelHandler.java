package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This interface defines how inbound data read from a channel should be
 * handled.
 * This interface also defines a way for inbound data to indicate when
 * reading from the channel should be suspended, and data to be processed when
 * the suspension is lifted.
 *
 */
public interface ReadChannelHandler {

    /**
     * @return The network channel used to accept input bytes.
     */
    NetworkChannel getChannel();

    /**
     * Process the given ByteBuffer.
     * @param byteBuffer the input ByteBuffer
     * @return the {@link ReadControlSource.ReadControl} to guide further action
     * @throws IOException if there is a problem with the input.
     */
    ReadControlSource.ReadControl handleInput(final ByteBuffer byteBuffer) throws IOException;

    /**
     * The end of inbound stream has been reached.
     */
    void handleEOF();

    /**
     * Executed after a close request has been satisfied.
     */
    void closeTask();

    /**
     * Used to clean up after an error has occurred.
     * @param reason Exception indicating the original cause of the error.
     */
    void closeTaskOnError(final IOException reason);

    /**
     * @return true if the handler is still establishing the connection, so
     *         that a connection timeout applies to it
     */
    boolean isConnectionHandler();

    /**
     * Specialized interface to receive notification of a timeout.
     */
    interface TimeoutListener {

        /**
         * Handle a timeout.
         * @param timeToFirstByte the time to first byte (this will be
         * 0 if the timeout was before any content
         * had been read from the remote endpoint).
         */
        void onTimeout(long timeToFirstByte);
    }

    /**
     * Get a object that can be used to create channel-to-data thread affinity
     * on inbound data before it has been passed to the {@link #handleInput}
     * method.
     * @return Affinity key or {@code null} for no affinity specified.
     */
    Object inboundThreadAffinityKey();

}
