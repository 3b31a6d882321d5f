package com.dortaria.diffusion.io;

import com.dortaria.diffusion.io.message.MessageChannelException;

import java.nio.ByteBuffer;

/**
 * This interface is implemented by the various types of channel that allow
 * ByteBuffers to be read and written to in a similar manner to
 * ByteBufferChannel.
 */
public interface BufferedChannel
{
    /**
     * @return the internal ByteBuffer used for reading from the channel.
     */
    public ByteBuffer getInputBuffer();

    /**
     * Determines whether the connector for this channel provides an encrypted
     * transport
     * @return true if the channel is secure (uses encryption) otherwise false
     */
    public boolean isSecure();

    /**
     * flip the read buffer for reading
     */
    public void flipInputBuffer();

    /**
     * clear the read buffer so it can be written to
     */
    public void clearInputBuffer();

    /**
     * compact the read buffer so we can write to the remaining area.
     */
    public void compactInputBuffer();

    /**
     * Sets a timeout that will be applied to blocking channels during reads.
     * @param seconds the number of seconds to wait for a blocking read
     * @throws InputOutputException if the timeout cannot be set
     */
    public void setBlockingReadTimeout(int seconds)
        throws InputOutputException;

    /**
     * Sets a timeout that will be applied to writes.
     * @param milliseconds the write timeout in milliseconds
     * @throws InputOutputException if the timeout cannot be set
     */
    public void setWriteTimeout(long milliseconds)
        throws InputOutputException;

    /**
     * write the given ByteBuffer to the channel.
     *
     * @param b the ByteBuffer to be written to the channel.
     *
     * @return the number of bytes written
     * @throws MessageChannelException if the write fails
     */
    public int write(ByteBuffer b)
        throws MessageChannelException;

    /**
     * read from the channel into the read buffer
     * @throws MessageChannelException if the read fails
     * @return the result of the read
     */
    public ReadResult read()
        throws MessageChannelException;

    /**
     * close the channel.
     */
    public void close();
}
