package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.logs.I18nUtils;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes buffers directly to socket channels, waiting on a pooled selector
 * while a channel is blocked.
 */
public final class InternalOutputWriter {

    /**
     * Local logger for class
     */
    private static final Logger LOG = LoggerFactory
        .getLogger(InternalOutputWriter.class);

    /**
     * Attempts to write the complete contents of the buffer to the channel.
     * 
     * @param buffer to write
     * @param socketChannel the channel to write to
     * @throws MessageChannelException If the write fails or times out
     */
    public static void writeBuffer(final ByteBuffer buffer,
            final SocketChannel socketChannel) throws MessageChannelException {

        SelectionKey key = null;
        Selector writeSelector = null;

        int attempts = 0;
        int keysReady = 0;

        try {
            // attempts counts consecutive writes that made no progress and is reset whenever any
            // bytes are written.
            while (buffer.hasRemaining()) {
                int len = writeBufferToChannel(buffer, socketChannel);
                attempts++;

                if (len != 0) {
                    // Some bytes were written - reset the attempt count
                    attempts = 0;
                    continue;
                }

                // Pool of selectors will be shared where possible. Request one
                // for this write.
                if (writeSelector == null) {
                    // A selector is fetched only after a write makes no progress, and then reused
                    // for the rest of this call. If the pool has none, the write is retried after
                    // the pool's own wait, and those retries count as attempts.
                    writeSelector = SelectorPool.getSelector();
                    if (writeSelector == null) {
                        // No selector from pool. System very busy. Try again, giving up
                        // after the third attempt as after repeated timeouts
                        if (attempts > 2) {
                            throw new MessageChannelException("Write timeout after " + attempts
                                + " attempts", MessageChannelClosedReason.WRITE_TIMEOUT);
                        }
                        continue;
                    }
                }

                try {
                    // Registering the same channel again with the same selector returns the
                    // existing key, so repeated passes do not add keys.
                    key = socketChannel.register(writeSelector,
                        SelectionKey.OP_WRITE);
                }
                catch (Throwable ex) {
                    throw new MessageChannelException(
                        "Unable to register channel with write selector", ex,
                        MessageChannelClosedReason.WRITE_ERROR);
                }

                // Wait for the channel to become unblocked
                final long writeTimeout = ConfigManager.getConfig()
                    .getTimeouts().getWriteTimeout();

                try {
                    keysReady = writeSelector.select(writeTimeout);
                }
                catch (Throwable ex) {
                    throw new MessageChannelException("Write selector error", ex,
                        MessageChannelClosedReason.WRITE_ERROR);
                }

                // Zero ready keys means the select timed out. The warning comes on the first
                // timeout and the failure on the third. Example: with a 5000 ms write timeout, a
                // channel blocked throughout fails after about 15 s.
                if (keysReady == 0) {
                    // The channel is still blocked; this may be temporary
                    // congestion so there's no point failing yet.
                    if (attempts == 1) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(
                                I18nUtils
                                    .getText("IO_NIO_SECOND_ATTEMPT_TO_WRITE"),
                                toString(socketChannel));
                        }
                    }

                    if (attempts > 2) {
                        // Give up after repeated timeouts
                        throw new MessageChannelException("Write timeout after "
                            + attempts + " attempts of " + writeTimeout
                            + " ms", MessageChannelClosedReason.WRITE_TIMEOUT);
                    }
                }
                else if (keysReady > 0) {
                    // The channel became writable; this attempt doesn't count
                    attempts--;
                }
            }
        }
        finally {
            // The key is cancelled and selectNow then flushes it, so the channel is deregistered
            // before the selector goes back to the shared pool.
            if (key != null) {
                key.cancel();
                key = null;
            }

            if (writeSelector != null) {
                // Be sure to cancel keys before returning selector to pool
                try {
                    writeSelector.selectNow();
                }
                catch (Throwable ex) {
                    // Ignored; the selector is returned to the pool regardless
                }

                // Return the Selector to the pool
                SelectorPool.returnSelector(writeSelector);
            }
        }
    }

    /**
     * Writes as much of the buffer as the channel accepts.
     * 
     * @param buffer
     * @param theSocketChannel
     * @return the number of bytes written
     * @throws MessageChannelException if the write fails or reaches EOF
     */
    private static int writeBufferToChannel(final ByteBuffer buffer,
            final SocketChannel theSocketChannel)
        throws MessageChannelException {
        int len = 0;

        try {
            len = theSocketChannel.write(buffer);
        }
        catch (Throwable ex) {
            throw new MessageChannelException("Unable to write output", ex,
                MessageChannelClosedReason.WRITE_ERROR);
        }

        // A negative count from write is treated as end of stream.
        if (len < 0) {
            throw new MessageChannelException("EOF error on write",
                MessageChannelClosedReason.WRITE_EOF);
        }

        return len;
    }

    /**
     * gets string representation for this instance
     * 
     * @param socketChannel
     *            may be null
     * @return the socket channel toString() without the socket status
     */
    public static final String toString(final SocketChannel socketChannel) {
        final StringBuilder builder = new StringBuilder(20);
        builder.append("InternalOutputWriter ");

        if (socketChannel != null) {
            final String tmp = socketChannel.toString();
            final int index = tmp.indexOf("[");
            // Only the part from the first '[' onward of the channel's text is kept.
            builder.append(tmp.substring(index));
        }
        return builder.toString();
    }

}
