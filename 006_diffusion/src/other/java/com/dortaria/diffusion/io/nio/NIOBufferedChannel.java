package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.NetworkBufferedChannel;
import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.utils.Exceptions;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link NetworkBufferedChannel} that is based on the standard java NIO API.
 *
 */
public class NIOBufferedChannel implements NetworkBufferedChannel {

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(NIOBufferedChannel.class);

    /** The maximum chunk size for the write socket - 128K. */
    private static final int MAX_CHUNK_SIZE = 128 * 1024;

    /** Closes the socket channel. */
    private final ChannelCloser channelCloser;

    /** The channel. */
    private final SocketChannel theSocketChannel;

    /**
     * Used for buffering of the input when the clients don't read all its
     * input .
     */
    private final ByteBuffer theInputBuffer;

    /** Used to hold output that cannot be written in its entirety. */
    private ByteBuffer theOutputBuffer;

    /** If all the bytes associated with the last write are output. */
    private boolean thisHasFinishedWriting = true;

    /** The number of attempts to write the whole of the output. */
    private int theNumberOfWriteAttempts = 2;

    /** The write timeout in ms. */
    private long theWriteTimeout;

    /** If this is an HTTP channel. */
    private boolean isHTTPChannel = false;

    /** Whether the channel is ready for EOF. */
    private volatile boolean isReadyForEOF = false;

    /**
     * Creates a new instance.
     *  @param channel
     *            the channel.
     * @param inputBufferSize
     *            the size of buffer to stored extra input.
     * @param writeTimeout
     *            the write timeout in ms.
     * @param closer the channel closer.
     */
    public NIOBufferedChannel(SocketChannel channel,
        int inputBufferSize, long writeTimeout, ChannelCloser closer) {
        theSocketChannel = channel;
        channelCloser = closer;
        theInputBuffer = ByteBuffer.allocate(inputBufferSize);
        theWriteTimeout = writeTimeout;
        // The attempt count is derived from the timeout just assigned, so this comparison must
        // come after the assignment.
        if (theWriteTimeout < getNumberOfWriteAttempts()) {
            theWriteTimeout = getNumberOfWriteAttempts();
        }

    }

    /**
     * Get the write timeout.
     *
     * @return the timeout in ms.
     */
    public final long getWriteTimeout() {
        return theWriteTimeout;
    }

    /**
     * Indicate that this is an http channel.
     */
    public final void setHTTPChannel() {
        isHTTPChannel = true;
    }

    /**
     * Query if this is an HTTP channel.
     *
     * @return true if it is.
     */
    public final boolean isHTTPChannel() {
        return isHTTPChannel;
    }

    /**
     * Switch to the mode that is suitable for sending a large file.
     *
     * @param writeTimeout in ms.
     */
    public void setFileServingMode(long writeTimeout) {
        // The multiplier must be set before the clamp below, which reads it through
        // getNumberOfWriteAttempts.
        setTheNumberOfWriteAttempts(4);
        theWriteTimeout = writeTimeout;
        // Compared against the count derived from the new timeout, not the old one.
        if (theWriteTimeout < getNumberOfWriteAttempts()) {
            theWriteTimeout = getNumberOfWriteAttempts();
        }
    }

    /**
     * Get the socket channel.
     *
     * @return the socket channel.
     */
    public final SocketChannel getSocketChannel() {
        return theSocketChannel;
    }

    public final ByteBuffer getInputBuffer() {
        return theInputBuffer;
    }

    /**
     * Get the address of the socket at the other end of this channel.
     *
     * @return the address of the socket at the other end of this channel.
     */
    @Override
    public final String getRemoteAddress() {
        // Null when the socket is not connected.
        final InetAddress inetAddress = theSocketChannel.socket().getInetAddress();
        if (inetAddress != null) {
            return inetAddress.getHostAddress();
        } else {
            return "disconnected";
        }
    }

    @Override
    public final void setWriteTimeout(long timeout) {
        // Only this setter rejects values below 1 ms; the constructor and setFileServingMode
        // accept any value and apply only the clamp.
        if (timeout < 1) {
            throw new IllegalArgumentException("Invalid write timeout " + timeout);
        }
        theWriteTimeout = timeout;
        if (theWriteTimeout < getNumberOfWriteAttempts()) {
            theWriteTimeout = getNumberOfWriteAttempts();
        }

    }

    @Override
    public synchronized int write(ByteBuffer buffer)
        throws MessageChannelException {
        // A closed channel writes nothing, raises no error and reports 0 bytes.
        if (isClosed()) {
            return 0;
        }

        // Pending output from an earlier partial write goes out first so bytes reach the peer in
        // order.
        if (! thisHasFinishedWriting) {
            flush();
        }

        int remaining = buffer.remaining();
        try {
            int numberWritten = theSocketChannel.write(buffer);
            thisHasFinishedWriting = (numberWritten == remaining);
            if (! thisHasFinishedWriting) {
                // Blocks, waiting on a selector, until the rest is sent or the write timeout
                // expires.
                flushBuffer(buffer);

            }
        } catch (MessageChannelException e) {
            throw e;
        } catch (Exception mce) {
            throw new MessageChannelException("Write error on channel", mce,
                MessageChannelClosedReason.WRITE_ERROR);
        }
        // The full requested length, because flushBuffer either sends everything or throws.
        return remaining;
    }

    public synchronized int nonBlockingWrite(ByteBuffer buffer) throws MessageChannelException {
        if (isClosed()) {
            return 0;
        }

        if (! thisHasFinishedWriting) {
            // flush should be done before calling this method
            flush();
        }

        int numberWritten;
        // Stays false if the write throws, so the next write or flush treats the output as
        // incomplete.
        thisHasFinishedWriting = false;
        int remaining = buffer.remaining();
        try {
            numberWritten = theSocketChannel.write(buffer);
            thisHasFinishedWriting = (numberWritten == remaining);

            if (! thisHasFinishedWriting) {
                // The unsent tail is copied, so the caller may reuse its buffer; nonBlockingFlush
                // or flush sends it later.
                theOutputBuffer = ByteBuffer.allocate(buffer.remaining());
                theOutputBuffer.put(buffer);
                theOutputBuffer.flip();
            }
        } catch (IOException ioe) {
            throw new MessageChannelException("Write error on channel", ioe,
                MessageChannelClosedReason.WRITE_ERROR);
        }

        // May be less than the buffer's length; the rest is held as pending output, not lost.
        return numberWritten;
    }

    public boolean hasFinishedWriting() {
        return thisHasFinishedWriting;
    }

    public synchronized void flush()
        throws MessageChannelException {
        if (thisHasFinishedWriting) {
            // Output is complete, so any leftover pending buffer is dropped.
            theOutputBuffer = null;
        } else {
            if (theOutputBuffer == null) {
                // Unfinished but nothing is held, as a blocking write keeps no copy of the
                // caller's buffer, so there is nothing to resend and the state is reset.
                thisHasFinishedWriting = true;
            } else {
                flushBuffer(theOutputBuffer);
            }
        }
    }

    public synchronized void nonBlockingFlush()
        throws MessageChannelException {
        if (thisHasFinishedWriting) {
            theOutputBuffer = null;
        } else {
            if (theOutputBuffer == null) {
                thisHasFinishedWriting = true;
            } else {
                flushBufferAsync();
            }
        }
    }

    // writes as much of the pending output as the channel accepts, returning
    // as soon as nothing more can be written
    private void flushBufferAsync() throws MessageChannelException {
        int totalRemainingInBuffer = theOutputBuffer.remaining();
        while (! thisHasFinishedWriting) {
            int numberWritten;
            try {
                // if not already the case and we need to break the buffer
                // into evenly sized chunks
                if (theOutputBuffer.remaining() > MAX_CHUNK_SIZE
                    && theOutputBuffer.isDirect() == false) {

                    //  Only a subsection of the byte buffer is written at any
                    //  one time. The limit of the buffer is moved so no new
                    //  buffer has to be allocated.
                    int oldLimit = theOutputBuffer.limit();
                    int chunkLimit = theOutputBuffer.position() + MAX_CHUNK_SIZE;
                    theOutputBuffer.limit(chunkLimit);
                    try {
                        numberWritten = theSocketChannel.write(theOutputBuffer);
                    } finally {
                        // Restored in finally so a failed write does not leave the pending buffer
                        // cut short at the chunk limit.
                        theOutputBuffer.limit(oldLimit);
                    }
                } else {
                    numberWritten = theSocketChannel.write(theOutputBuffer);
                }

                // Counts down across chunks; the loop ends at zero or as soon as the socket
                // accepts nothing.
                totalRemainingInBuffer -= numberWritten;

                if (totalRemainingInBuffer <= 0) {
                    LOG.trace("Retry resulted in '{}' bytes being written, DONE", numberWritten);

                    thisHasFinishedWriting = true;
                    theOutputBuffer = null;
                    return;
                }
            } catch (IOException ioe) {
                throw new MessageChannelException("Unable to write output", ioe,
                    MessageChannelClosedReason.WRITE_ERROR);
            }

            if (numberWritten < 0) {
                throw new MessageChannelException("EOF error on write",
                    MessageChannelClosedReason.WRITE_ERROR);
            } else if (numberWritten == 0) {
                LOG.trace("Retry resulted no byte being written");
                // Socket cannot take more now: return with output still pending; a later
                // nonBlockingFlush resumes from the buffer's position.
                return;
            } else {
                LOG.trace("Retry resulted in '{}' bytes being written '{}' remain",
                    numberWritten, totalRemainingInBuffer);
            }
        }
    }

    public ByteBuffer getOutputBuffer() {
        return theOutputBuffer;
    }

    /**
     * Output the contents of the buffer to the channel.
     * @param buffer
     *            the buffer to output.
     * @throws MessageChannelException
     *             if it cannot write a complete output.
     */
    private void flushBuffer(ByteBuffer buffer)
        throws MessageChannelException {
        // Think of this as retrying the write

        // count of how many of the buffer is unsent, this is decremented as
        // more data is sent
        int totalRemainingInBuffer = buffer.remaining();
        SelectionKey key = null;
        Selector writeSelector = null;
        int count = 0;
        int keysReady = 0;
        // Each select waits one share of the total: a 1000 ms timeout with the default multiplier
        // gives 20 attempts of 50 ms.
        long timeout = theWriteTimeout / Math.max(1, getNumberOfWriteAttempts());
        try {
            while (! thisHasFinishedWriting) {
                int numberWritten;
                try {
                    // if we need to break the buffer into evenly sized chunks
                    if (buffer.remaining() > MAX_CHUNK_SIZE) {
                        int oldLimit = buffer.limit();
                        int chunkLimit = buffer.position() + MAX_CHUNK_SIZE;
                        buffer.limit(chunkLimit);
                        numberWritten = theSocketChannel.write(buffer);
                        buffer.limit(oldLimit);
                    } else {
                        numberWritten = theSocketChannel.write(buffer);
                    }
                    totalRemainingInBuffer -= numberWritten;

                    if (totalRemainingInBuffer <= 0) {
                        thisHasFinishedWriting = true;
                        theOutputBuffer = null;
                    }
                } catch (IOException ioe) {
                    throw new MessageChannelException("Unable to write output",
                        ioe, MessageChannelClosedReason.WRITE_ERROR);
                }

                if (numberWritten < 0) {
                    throw new MessageChannelException("EOF error on write",
                        MessageChannelClosedReason.WRITE_ERROR);
                }
                ++count;
                // count holds consecutive timed-out waits: any progress resets it to 0, and a
                // select that finds the socket writable undoes the increment.
                if (numberWritten == 0) {
                    // The selector is borrowed on the first stall only and reused for the rest of
                    // this call.
                    if (writeSelector == null) {
                        try {
                            writeSelector = ThreadTemporarySelector.getSelector();
                        } catch (IOException ioe) {
                            throw new MessageChannelException("Unable to allocate selector",
                                ioe, MessageChannelClosedReason.WRITE_ERROR);
                        }
                    }

                    try {
                        // Registering again with the same selector returns the existing key, so
                        // repeated stalls add no keys.
                        key = theSocketChannel.register(writeSelector,
                            SelectionKey.OP_WRITE);
                    } catch (ClosedChannelException cce) {
                        throw new MessageChannelException(
                            "Unable to register channel with write selector",
                            cce, MessageChannelClosedReason.WRITE_ERROR);
                    }
                    try {
                        keysReady = writeSelector.select(timeout);
                    } catch (IOException ioe) {
                        throw new MessageChannelException("Write selector error",
                            ioe, MessageChannelClosedReason.WRITE_ERROR);
                    }
                    if (keysReady == 0) {
                        if (count == getNumberOfWriteAttempts() - 1) {
                            LOG.trace("{}: last attempt to write output, "
                                + "try increasing timeout or output buffers ",
                                this);
                        }
                        // Gives up after one more empty wait than the attempt count: 21 waits of
                        // 50 ms for a 1000 ms timeout.
                        if (count > getNumberOfWriteAttempts()) {
                            throw new MessageChannelException(
                                "Write timeout after "
                                    + count
                                    + " attempts of "
                                    + theWriteTimeout
                                    + " ms",
                                MessageChannelClosedReason.WRITE_TIMEOUT);
                        }
                    } else {
                        // reset attempts because we have not really failed
                        --count;
                    }

                } else {
                    count = 0;
                }
            }
        } finally {
            //  Cancel the key before the selector is returned.
            if (key != null) {
                // Otherwise the channel would stay registered with the thread's pooled selector
                // after it is returned.
                key.cancel();
                key = null;
            }

            if (writeSelector != null) {
                ThreadTemporarySelector.returnSelector(writeSelector);
            }
        }
    }

    /**
     * Read some input.
     *
     * @return the result of the read.
     * @throws MessageChannelException
     *             if there is an error.
     */
    public ReadResult read()
        throws MessageChannelException {
        if (isClosed()) {
            return ReadResult.eof();
        }
        try {
            final ByteBuffer buffer = getInputBuffer();
            // Appends at the input buffer's current position; the caller sets position and limit
            // beforehand and flips afterwards.
            int length = theSocketChannel.read(buffer);

            return ReadResult.read(length);
        } catch (ClosedByInterruptException cce) {
            throw new MessageChannelException(
                "Channel closed by interrupt - possible timeout", cce,
                MessageChannelClosedReason.READ_TIMEOUT);
        } catch (AsynchronousCloseException ace) {
            //  This will occur when the channel is being closed
            return ReadResult.eof();
        } catch (Exception e) {
            throw new MessageChannelException(
                "Unable to read from socket channel " + getInputBuffer(), e,
                MessageChannelClosedReason.READ_ERROR);
        }
    }

    /**
     * Close the channel.
     *
     * @throws IOException any IO error.
     */
    public void close()
        throws IOException {
        channelCloser.close(theSocketChannel);
    }

    public boolean isClosed() {
        return !theSocketChannel.isOpen();
    }

    public boolean isSecure() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        final StringBuilder result = new StringBuilder(20);
        result.append(getClass().getSimpleName());
        result.append("@").append(hashCode());

        final SocketChannel channel = theSocketChannel;
        if (channel != null) {
            final String channelString = channel.toString();
            // Keeps only the bracketed state from the channel's own string, dropping its class
            // name.
            final int offset = channelString.indexOf("[");
            if (offset != -1) {
                result.append(channelString.substring(offset));
            }
        }

        return result.toString();
    }

    /**
     * Get the number of attempts to write the output.
     *
     * @return the number of attempts.
     * @deprecated
     */
    @Deprecated
    public int getNumberOfWriteAttempts() {
        // The cast binds before the division. With the default multiplier of 2 and a 1000 ms
        // timeout this is 2 * (1000 / 100) = 20; file-serving mode uses 4, giving 40.
        return theNumberOfWriteAttempts * ((int) theWriteTimeout / 100);
    }

    /**
     * Set the number of write attempts.
     *
     * @param theNumberOfWriteAttempts
     *            the number of attempts.
     * @deprecated
     */
    @Deprecated
    private void setTheNumberOfWriteAttempts(int theNumberOfWriteAttempts) {
        this.theNumberOfWriteAttempts = theNumberOfWriteAttempts;
    }

    /**
     * Query if the channel is ready for EOF at this point.
     *
     * @return true if it is.
     */
    public boolean isReadyForEOF() {
        return isReadyForEOF;
    }

    /**
     * Set the channel ready for EOF.
     *
     * @param readyForEOF true if it is.
     */
    public void setReadyForEOF(boolean readyForEOF) {
        // Volatile so a flag set on one thread is seen by readers on another.
        isReadyForEOF = readyForEOF;
    }

    /**
     * Log an exception and close the channel.
     *
     * @param cause
     *            of the close, this may be null
     *
     * @return the exception for the cause, or null if there is none
     */
    public MessageChannelException logAndClose(Throwable cause) {
        final MessageChannelException mce = logClosingException(cause);

        try {
            close();
        } catch (IOException closingException) {
            // With no cause this failure is the only problem, so it is logged at warn; otherwise
            // the cause is already being reported.
            if (cause == null) {
                LOG.warn("'{}' failed to close channel.", this, closingException);
            } else {
                LOG.debug("'{}' failed to close channel", this, closingException);
            }
        }
        return mce;
    }

    private MessageChannelException logClosingException(Throwable cause) {
        // A null cause or, on HTTP channels, an acceptable close is an ordinary end and yields no
        // exception.
        if (cause == null || (isHTTPChannel()
            && Exceptions.isAcceptableClose(cause))) {
            LOG.trace("'{}' closing", this);

            // Plain EOF returns no message (and for HTTP hides the exception).
            return null;
        }

        final MessageChannelException mce;
        if (cause instanceof MessageChannelException) {
            mce = (MessageChannelException) cause;
        } else {
            // Any other throwable is wrapped and reported as UNEXPECTED_ERROR.
            mce = new MessageChannelException(cause.getMessage(), cause,
                MessageChannelClosedReason.UNEXPECTED_ERROR);
        }

        if (mce.needsLogging()) {
            mce.log(toString());
        }

        return mce;
    }
}
