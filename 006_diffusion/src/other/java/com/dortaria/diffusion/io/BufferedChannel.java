package com.dortaria.diffusion.io;

import com.dortaria.diffusion.io.message.MessageChannelException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface to represent any type of remote connection
 */
public interface BufferedChannel {

    /**
     * Get the input buffer.
     *
     * The channel writes input data to this buffer.
     *
     * @return the buffer
     */
    public ByteBuffer getInputBuffer();

    /**
     * Is this channel secure?
     *
     * @return true if this channel is secure
     */
    public boolean isSecure();

    /**
     * Set a timeout for writing to this channel.
     *
     * If data cannot be written in this time then the write fails.
     * A zero timeout means that writing should never timeout.
     *
     * @param timeout - in millis
     */
    void setWriteTimeout(long timeout);

    /**
     * Write to this channel
     *
     * @param data the serialised data representing the message
     *
     * @return the number of bytes written
     *
     * @throws MessageChannelException - message write has failed
     */
    int write(ByteBuffer data) throws MessageChannelException;

    /**
     * Attempt to read more data from this channel
     *
     * @return result
     *
     * @throws MessageChannelException - channel has failed - read source is closed for example
     */
    ReadResult read() throws MessageChannelException;

    /**
     * Close this channel
     *
     * @throws IOException - If an I/O error occurs
     */
    void close() throws IOException;
}
