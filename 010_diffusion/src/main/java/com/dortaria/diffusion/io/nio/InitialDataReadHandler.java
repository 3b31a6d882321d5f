/*
 * Wraps another read handler so that the first input call fills an empty buffer with preset bytes
 * instead of channel data, then hands control over to that handler. handleInput copies the stored
 * bytes, flips the buffer for reading and returns a control that switches to the delegate, while
 * every other method simply forwards to the delegate.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.io.EOFException;
import java.nio.ByteBuffer;

/**
 * Read handler that presents initial data before switching to its delegate.
 */
public class InitialDataReadHandler implements ReadChannelHandler {
    private final ReadChannelHandler delegate;
    private final ByteBuffer initialData;

    private static final ReadControlSource READ_CONTROL_SOURCE =
        new ReadControlSource();

    /**
     * Create an instance of the task handler.
     *
     * @param delegate underlying task.
     * @param initialDataToRead data to present to a blank buffer.
     */
    public InitialDataReadHandler(
        final ReadChannelHandler delegate,
        final ByteBuffer initialDataToRead) {
        this.delegate = delegate;
        this.initialData = initialDataToRead;
    }

    @Override
    public NIOBufferedChannel getChannel() {
        return delegate.getChannel();
    }

    @Override
    public ReadControlSource.ReadControl handleInput(final ByteBuffer buffer)
        throws MessageChannelException {

        // Only a buffer with position zero and limit at capacity passes; a 1024-byte buffer that
        // already holds 10 bytes has 1014 remaining and is rejected.
        if (buffer.remaining() != buffer.capacity()) {
            throw new IllegalStateException(
                "The input buffer is not empty, "
                    + "which is not acceptable as initial state. "
                    + "Buffer = " + buffer);
        }

        // Data larger than the buffer would overflow the put below, so it is reported as a channel
        // error instead.
        if (initialData.remaining() > buffer.remaining()) {
            throw new MessageChannelException(
                "Assertion: the initial data is bigger than the input buffer.",
                MessageChannelClosedReason.UNEXPECTED_ERROR);
        }
        buffer.put(initialData);
        // Flipping makes the copied bytes readable: 100 initial bytes leave position at 100, and
        // the flip gives position 0 and limit 100.
        buffer.flip();

        return READ_CONTROL_SOURCE.switchHandler(delegate);
    }

    @Override
    public void handleEOF(final EOFException cause) {
        delegate.handleEOF(cause);
    }

    @Override
    public TimeoutListener getConnectTimeoutListener() {
        return delegate.getConnectTimeoutListener();
    }

    @Override
    public void closeTask() {
        delegate.closeTask();
    }

    @Override
    public void closeTaskOnError(final Throwable cause) {
        delegate.closeTaskOnError(cause);
    }
}
