package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.exceptions.WriteTimeoutException;
import com.dortaria.diffusion.logs.Logs;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Handles the writing of buffers to a {@link SocketChannel}
 * 
 */
public class InternalOutputWriter {

    /**
     * Read once, when the class loads. It is used by the two-argument overload.
     */
    private static final long DEFAULT_TIMEOUT =
            SystemProperties.getDefaultWriteTimeout();

    /**
     * Write buffer to channel. This method is called by a single thread so
     * there's no issue with sharing the various types of buffer
     * 
     * @param buffer direct or heap buffer, this will block until the output is
     *        written, an error occurs or a timeout occurs
     * @param channel socket channel to write
     * 
     * @throws WriteException if an error occurs
     * @throws WriteTimeoutException if the output write times out
     */
    public static void writeBuffer(ByteBuffer buffer,
            SocketChannel channel)
        throws WriteException, WriteTimeoutException {
        writeBuffer(buffer, channel, DEFAULT_TIMEOUT);
    }

    /**
     * Write buffer to channel. This method is called by a single thread so
     * there's no issue with sharing the various types of buffer
     * 
     * @param buffer direct or heap buffer, this will block until the output is
     *        written, an error occurs or a timeout occurs
     * @param channel socket channel to write
     * @param timeout time in milliseconds before this attempt will time out
     * 
     * @throws WriteException if an error occurs
     * @throws WriteTimeoutException if the output write times out
     */
    public static void writeBuffer(ByteBuffer buffer,
            SocketChannel channel, long timeout)
        throws WriteException, WriteTimeoutException {

        // local variables
        SelectionKey key = null; // key for the write selector
        Selector writeSelector = null; // selector to use for blocking write
        // Counts consecutive write attempts that made no progress. It is reset on any progress and
        // is not incremented when the selector reports the channel ready.
        int attempts = 0; // write attempt counter
        int keysReady = 0; // ready keys on selector
        int len = 0; // bytes written to the channel

        try {

            // write the buffer
            while (buffer.hasRemaining()) {

                // write the buffer to the channel
                len = writeBufferToChannel(buffer, channel);
                attempts++;

                // nothing written - wait on a write selector until the
                // channel is ready to accept more output
                if (len == 0) {
                    // A selector is only taken from the pool on the first stalled write. It is
                    // kept for the rest of this call.
                    if (writeSelector == null) {
                        writeSelector = SelectorFactory.getSelector();

                        // no selector available, so try the write again
                        if (writeSelector == null) {
                            Logs.getLogger()
                                    .warning("Unable to assign an output selector");
                            // With no selector the write is retried after getSelector's own
                            // wait, and gives up after the third stalled attempt as below.
                            if (attempts > 2) {
                                throw new WriteTimeoutException(attempts, timeout);
                            }
                            continue;
                        }
                    }

                    // try and register it with the assigned selector
                    // but if there's a problem with the channel notify
                    // then handle it
                    try {
                        // Registering again with the same selector returns the existing key with
                        // its interest set updated. A channel in blocking mode fails here and
                        // surfaces as a WriteException.
                        key = channel.register(writeSelector, SelectionKey.OP_WRITE);
                    } catch (Throwable ex) {
                        throw new WriteException(
                                "Unable to register channel with write selector", ex);
                    }

                    // select on the channel
                    try {
                        // Blocks for up to timeout milliseconds. A timeout of 0 blocks until the
                        // channel is ready.
                        keysReady = writeSelector.select(timeout);

                    } catch (Throwable ex) {
                        throw new WriteException("Write selector error", ex);
                    }

                    // timeout?
                    if (keysReady == 0) {
                        // The first selection for this stall has timed out.
                        if (attempts == 1) {
                            Logs.getLogger()
                                    .warning("Second attempt to write output, try increasing timeout or output buffers");
                        }

                        // give up after the third attempt that times out
                        if (attempts > 2) {
                            throw new WriteTimeoutException(attempts, timeout);
                        }
                    } else {
                        // A ready channel cancels the increment above, so only timed-out waits
                        // count toward the limit.
                        attempts--;
                    }
                } else {
                    // Any bytes written restart the count, so the limit applies only to a
                    // continuous stall.
                    attempts = 0;
                }
            }

        } finally {
            // tidy up the cancelled key and return the selector to the cache
            if (key != null) {
                // A cancelled key stays in the selector's cancelled set until its next selection
                // operation. The channel remains registered until then.
                key.cancel();
                key = null;
            }
            if (writeSelector != null) {

                // drive the selector so it can deal with any cancelled keys
                try {
                    // This selection completes the deregistration, so the pooled selector does not
                    // hold this channel when reused.
                    writeSelector.selectNow();
                } catch (Throwable ex) {
                    // intentionally blank - trying to tidy up
                }
                // Reached on success and on every exception, so the pool is refilled.
                SelectorFactory.returnSelector(writeSelector);
            }
        }
    }

    /**
     * Write buffer to channel
     * 
     * @param buffer
     * @param channel
     * 
     * @return number of bytes written to the channel
     * 
     * @throws WriteException
     */
    private static int writeBufferToChannel(ByteBuffer buffer,
            SocketChannel channel)
        throws WriteException {
        int len = 0;

        // write the buffer - it could be a heap or a direct buffer
        try {
            // A non-blocking channel may write 0 bytes when its send buffer is full.
            len = channel.write(buffer);
        } catch (Throwable ex) {
            throw new WriteException("Unable to write output", ex);
        }

        // has the remote closed?
        if (len < 0) {
            throw new WriteException("EOF error on write");
        }

        return len;
    }

}
