package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle writing a buffer to a {@link SocketChannel} using
 * non-blocking IO.
 *
 */
public final class InternalOutputWriter {

    private static final Logger LOG =
            LoggerFactory.getLogger(InternalOutputWriter.class);

    /**
     * Static helpers only, so there are no instances.
     */
    private InternalOutputWriter() {
    }

    /**
     * Write a buffer to a {@link SocketChannel}.
     * <p>
     * By contract, this method will write the whole <code>writeBuffer</code> or
     * fail with a {@link MessageChannelException}.  Rather than a simple loop
     * around <code>SocketChannel.write()</code>, it registers
     * a thread-local {@link Selector} and waits on it when no bytes are
     * written. The waiting is based on <code>writeTimeout</code>.
     *
     * @param buffer buffer to write.
     * @param socketChannel {@link SocketChannel} to write to.
     * @param writeTimeout timeout in milliseconds.
     *
     * @throws MessageChannelException on any error.
     */
    public static void writeBuffer(ByteBuffer buffer, SocketChannel socketChannel, long writeTimeout) throws MessageChannelException {

        SelectionKey key = null;
        Selector writeSelector = null;

        // attempts counts waits that timed out with no progress. Any bytes written reset it.
        int attempts = 0;
        try {
            while (buffer.hasRemaining()) {
                int len = writeBufferToChannel(buffer, socketChannel);

                if (len != 0) {
                    attempts = 0;
                    continue;
                }

                // All this is to handle the edge condition where no bytes are
                // written to the channel.

                attempts++;

                try {
                    // The selector is borrowed only once a write stalls, and it is given back in
                    // the finally block.
                    if (null == writeSelector) {
                        writeSelector = ThreadTemporarySelector.getSelector();
                    }
                    // Registering again with the same selector reuses the existing key.
                    key = socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
                } catch (IOException ex) {
                    throw new MessageChannelException(
                        "Unable to register channel with write selector",
                        ex, MessageChannelClosedReason.WRITE_ERROR);
                }

                int keysReady = 0;
                try {
                    keysReady = writeSelector.select(writeTimeout);
                } catch (IOException ex) {
                    throw new MessageChannelException(
                        "Write selector error",
                        ex,
                        MessageChannelClosedReason.WRITE_ERROR);
                }

                // A ready selection undoes the increment, so only timed-out waits count.
                if (keysReady != 0) {
                    // The channel is writable again.
                    attempts--;
                    continue;
                }

                // Example: three consecutive timed-out waits take attempts to 3 and throw, after
                // roughly 3 × writeTimeout ms. The first two waits only log a warning.
                if (attempts > 2) {
                    throw new MessageChannelException(
                        "Write timeout after "
                            + attempts
                            + " attempts of "
                            + writeTimeout
                            + " ms",
                        MessageChannelClosedReason.WRITE_TIMEOUT);
                }

                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("IO_NIO_SECOND_ATTEMPT_TO_WRITE"), toString(socketChannel));
                }
            }
        } finally {
            // The key is cancelled and selectNow is run so the cancelled key is removed and the
            // channel deregistered before this thread reuses the selector.
            if (null != key) {
                key.cancel();
            }
            if (null != writeSelector) {
                try {
                    writeSelector.selectNow();
                } catch (IOException ex) {
                    // Consume exception, just clearing the state.
                }
                ThreadTemporarySelector.returnSelector(writeSelector);
            }
        }
    }

    /**
     * Does a channel write, handling exceptions.
     * @return the number of bytes written to the channel, possibly zero
     * @throws MessageChannelException For any error
     */
    private static int writeBufferToChannel(ByteBuffer buffer,
        SocketChannel channel) throws MessageChannelException {
        int len = 0;
        try {
            len = channel.write(buffer);
        } catch (IOException ex) {
            throw new MessageChannelException("Unable to write output",
                ex, MessageChannelClosedReason.WRITE_ERROR);
        }

        // is this an error
        if (len < 0) {
            // this could be because the other end has gone away
            // either nicely or horribly
            throw new MessageChannelException("EOF error on write", MessageChannelClosedReason.WRITE_EOF);
        }
        return len;
    }

    /**
     * A useful utility method to uniformly deal with the toString of the {@link SocketChannel}.
     * @param socketChannel the channel to describe, may be null
     * @return String describing the {@link SocketChannel}.
     */
    public static String toString(SocketChannel socketChannel) {
        StringBuilder builder = new StringBuilder(20);
        builder.append("InternalOutputWriter ");
        // Keeps only the channel's text from the first '[' onward. A null channel gives just the
        // prefix.
        if (socketChannel != null) {
            String tmp = socketChannel.toString();
            int index = tmp.indexOf("[");
            builder.append(tmp.substring(index));
        }
        return builder.toString();
    }
}
