package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.connection.ConnectionChannel;
import com.dortaria.diffusion.connection.NIOConnectionChannel;

import java.nio.ByteBuffer;

/**
 * Base connection processor. Reads from the channel and passes the data on
 * for processing.
 */
public abstract class NIOConnectionRunner {

    private NIOConnection theConnection;
    private NIOConnectionChannel theChannel;

    /**
     * Constructor.
     *
     * @param connection the connection.
     * @param channel The channel to read from.
     */
    public NIOConnectionRunner(NIOConnection connection,
        NIOConnectionChannel channel) {
        theConnection = connection;
        theChannel = channel;
    }

    /**
     * @return saves a bit of boiler plate.
     */
    protected final ConnectionChannel getConnectionChannel() {
        return theChannel;
    }

    /**
     * @return returns the connection.
     */
    protected final NIOConnection getConnection() {
        return theConnection;
    }

    /**
     * @return saves a bit of boilerplate.
     */
    protected final ByteBuffer getInputBuffer() {
        return theChannel.getInputBuffer();
    }

    /**
     * Execute this task - reads once from the channel and processes any data
     * that was read.
     */
    public final void execute() {
        try {

            // Reads from the channel once per call; a return of -1 means EOF and 0 means nothing
            // was read.
            int read = theChannel.read();

            if (read == -1) {
                // End of stream goes to the connection and no buffer processing is done.
                theConnection.handleEOF();
            } else if (read != 0) {
                // It's not EOF, or an error, so we must be data.
                processBuffer();
            }

        } catch (Throwable t) {

            // Every failure, including from processBuffer, goes to the connection, so execute
            // never throws to the caller.
            theConnection.handleException(t);
        }
    }

    /**
     * Called each time the processor has read a buffer.
     *
     * @throws Exception
     *             the exception
     */
    public abstract void processBuffer() throws Exception;

    /**
     * @return whether this runner handles a connection that is still connecting.
     */
    public abstract boolean isConnecting();
}
