package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelFeeder;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelSendResultFailure;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.io.message.MessageChannelSendResultSuccess;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.unsafe.UnsafeCOWList;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for MessageChannels.
 *
 */
public abstract class MessageChannelImpl implements MessageChannel {

    private static final Logger LOG = LoggerFactory.getLogger(MessageChannelImpl.class);

    /**
     * Shared result for a send that wrote zero messages and zero bytes, with nothing more pending.
     */
    protected static final MessageChannelSendResultSuccess NO_MESSAGES_SENT =
        new MessageChannelSendResultSuccess(0, 0, false);

    private boolean thisIsClosed = false;
    private final CopyOnWriteArrayList<MessageChannelListener> theMessageChannelListeners =
            new CopyOnWriteArrayList<MessageChannelListener>();
    /**
     * Volatile so that getState reads the latest state without locking.
     */
    private volatile MessageChannelState theState = MessageChannelState.IDLE;
    private final ConnectionCapabilities theCapabilities;
    protected MessageImpl theMessageBeingSent;
    private final ReadControlSource readControl = new ReadControlSource();
    private final ThreadLocalBuffers theOutputBuffers;

    /**
     * Constructor.
     */
    public MessageChannelImpl(ConnectionCapabilities capabilities, ThreadLocalBuffers outputBuffers) {
        theCapabilities = capabilities;
        theOutputBuffers = outputBuffers;
    }

    /** {@inheritDoc} */
    @Override
    public int getPacketOverhead() {
        return 0;
    }

    protected final void changeState(MessageChannelState newState) {
        if (theState != newState) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("{}: Channel state changed from {} to {}.", getChannel(), theState, newState);
            }
            theState = newState;
        }
    }

    @Override
    public final MessageChannelState getState() {
        return theState;
    }

    @Override
    public final void addListener(MessageChannelListener listener) {
        theMessageChannelListeners.add(listener);
    }

    @Override
    public final void removeListener(MessageChannelListener listener) {
        theMessageChannelListeners.remove(listener);
    }

    /**
     * Get the connection's capabilities.
     *
     * @return the connection's capabilities
     */
    public final ConnectionCapabilities getCapabilities() {
        return theCapabilities;
    }


    /**
     * Method for getting an output buffer for writing to.
     * Will be clear.
     * @return buffer for the message channel to write to
     */
    protected final ByteBuffer getOutputBuffer() {
        return theOutputBuffers.get();
    }


    /**
     * @return true if this Channel is closed
     */
    public final boolean isClosed() {
        return thisIsClosed;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean close(MessageChannelClosedReason reason, Throwable cause) {
        // Only the first call closes. Later calls return false and neither run doClose nor notify
        // listeners again.
        if (thisIsClosed) {
            return false;
        }
        // The flag is set before doClose, so a close reached again from doClose or a listener
        // returns false instead of recursing.
        thisIsClosed = true;
        try {
            doClose();
        } catch (Throwable e) {
            LOG.warn("Error on close", e); //$NON-NLS-1$
        }

        changeState(MessageChannelState.CLOSED);

        // inform any listeners that the channel is closed
        notifyMessageChannelClosed(reason, cause);
        return true;
    }

    /**
     * This is writen to the start of a message block, if there valid
     * messages.
     *
     * If this channel uses encryption then this is where the IV should be
     * written.
     *
     * @param messagesBuffer
     * @throws Exception
     */
    protected void writeBufferPreamble(ByteBuffer messagesBuffer) throws Exception {
       // override
    }

    /** How much space this message will take up (including overhead).
     *
     * @param messageBuffer
     * @return bytes this message needs in a block
     */
    protected int messageSpace(ByteBuffer messageBuffer) {
        // For example, a message with limit 100 and the default overhead of 0 needs 100 bytes.
        return messageBuffer.limit() + getPacketOverhead();
    }


    /**
     * This is where the encrypted block header and blocks are written.
     * @param messageBuffer
     * @param outputBuffer
     * @param first - whether this message is the first in a network write block.
     * @throws MessageException
     */
    protected void writeMessageToBuffer(ByteBuffer messageBuffer, ByteBuffer outputBuffer, boolean first)
            throws MessageException {
        outputBuffer.put(messageBuffer);
    }

    /**
     * This is where the checksum bytes are written and restores blocks to the
     * size of the plain text block.
     *
     * @param messagesBuffer
     * @throws Exception
     */
    protected void writeBufferPostamble(ByteBuffer messagesBuffer) throws Exception {
        // override
    }

    /**
     * Write the buffer.
     *
     * @param outputBuffer
     * @param feeder
     * @param messagesDequeued
     * @param abort
     * @param hasMore
     * @return Send results
     * @throws MessageChannelException
     * @throws EOFException
     */
    protected final MessageChannelSendResult writeBuffer(
        ByteBuffer outputBuffer,
        MessageChannelFeeder feeder,
        List<ChannelMessage> messagesDequeued,
        boolean abort,
        boolean hasMore) throws MessageChannelException, EOFException {

        final NIOBufferedChannel channel = getChannel();
        // Captured before writing because the write advances the buffer position. The count is
        // reported for both complete and partial sends.
        final int bytesToWrite = outputBuffer.remaining();

        while (true) {
            // Writing continues while each attempt makes progress and bytes remain. A return of 0
            // means no progress and ends the loop. A negative return means end of stream.
            int len = channel.nonBlockingWrite(outputBuffer);

            if (len < 0) {
                throw new EOFException("EOF"); //$NON-NLS-1$
            } else if (len > 0 && outputBuffer.hasRemaining()) {
                continue;
            } else {
                break;
            }
        }

        // This checks the channel's own pending output, not just outputBuffer.
        boolean finished = channel.hasFinishedWriting();
        if (finished) {
            if (MessageLogger.isEnabled()) {
                MessageLogger.logMessages(feeder.toString() + " : Writing", messagesDequeued); //$NON-NLS-1$
            }
            writeBufferComplete(bytesToWrite, abort);
            return new MessageChannelSendResultSuccess(messagesDequeued.size(), bytesToWrite, hasMore);
        }

        // The channel stays BLOCKED until resumePartial completes the write.
        changeState(MessageChannelState.BLOCKED);

        // The message list is copied so the partial result does not share the caller's list.
        MessageChannelSendResultPartial partialResult = new MessageChannelSendResultPartial(
            bytesToWrite,
            new ArrayList<ChannelMessage>(messagesDequeued),
            abort,
            hasMore,
            System.currentTimeMillis());

        LOG.trace("{}: partial send...", feeder); //$NON-NLS-1$
        return partialResult;
    }

    @Override
    public final void resumePartial(MessageChannelSendResultPartial partialState) {
        try {
            ByteBuffer buffer = getChannel().getOutputBuffer();
            if (buffer != null && MessageLogger.isEnabled()) {
                try {
                    // A logging failure is ignored so it cannot turn into a write error.
                    MessageLogger.logMessages("Retrying send",partialState.getMessagesDequeued()); //$NON-NLS-1$
                } catch (Throwable ex) {
                    // ignore it
                }
            }

            getChannel().nonBlockingFlush();

            // On completion, the totals come from the original partial state. Otherwise the same
            // partial state goes back to listeners so a later resume can retry.
            if (getChannel().hasFinishedWriting()) {
                writeBufferComplete(partialState.getNumberOfBytesWritten(), partialState.isAbortRequested());

                if (LOG.isTraceEnabled()) {
                    long took = System.currentTimeMillis() - partialState.getStartedAt();
                    LOG.trace("Partial send completed after: {} ms", took); //$NON-NLS-1$
                }

                notifySendComplete(new MessageChannelSendResultSuccess(
                        partialState.getNumberOfMessagesSent(),
                        partialState.getNumberOfBytesWritten(),
                        partialState.hasMore()));
            } else {
                notifySendComplete(partialState);
            }
        } catch (Throwable ex) {
            // Any failure while resuming becomes a WRITE_ERROR result. The channel is not closed
            // here.
            MessageChannelClosedReason reason = MessageChannelClosedReason.WRITE_ERROR;
            notifySendComplete(new MessageChannelSendResultFailure(reason, ex));
        }
    }

    /**
     * Called when a buffer has been completely written; closes the channel
     * if an abort was requested.
     *
     * @param abort
     * @param bytesWritten number of bytes written
     */
    public void writeBufferComplete(int bytesWritten, boolean abort) {
        // An abort takes effect only after the whole buffer is written, so queued bytes go out
        // before the channel closes.
        if (abort) {
            close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
        }
    }

    /**
     * Convert a synchronous send error into a MessageChannelSendResultFailure. Put
     * the channel into an error state if necessary.
     */
    protected final MessageChannelSendResultFailure sendFailedResult(Throwable ex, MessageChannelFeeder feeder) {
        MessageChannelClosedReason reason;
        if (Exceptions.containsInstanceOf(ex, IOException.class)) {
            reason = MessageChannelClosedReason.WRITE_ERROR;
        } else {
            reason = MessageChannelClosedReason.UNEXPECTED_ERROR;
        }
        // close clears the listener list. Listeners learn of this failure through
        // messageChannelClosed, not through a later notifySendComplete.
        close(reason, ex);
        return new MessageChannelSendResultFailure(reason, ex);
    }

    /**
     * @return the underlying channel.
     */
    public abstract NIOBufferedChannel getChannel();

    /**
     * Override to perform any closedown.
     */
    protected abstract void doClose();

    /** {@inheritDoc} */
    @Override
    public final void sendMessages(MessageChannelFeeder feeder) {
        MessageChannelSendResult result = doSendMessages(feeder);
        notifySendComplete(result);
    }

    private void notifySendComplete(MessageChannelSendResult result) {
        // The backing array is read directly. Listeners added during notification are not called
        // this round.
        Object[] listeners = UnsafeCOWList.getArray(theMessageChannelListeners);

        for (int i = 0; i < listeners.length; i++) {
            MessageChannelListener listener = (MessageChannelListener) listeners[i];

            try {
                listener.messageSendComplete(this, result);
            } catch (Exception e) {
                LOG.warn("Exception caught while notifying MessageChannelListener", e); //$NON-NLS-1$$
            }
        }
    }

    private void notifyMessageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
        if (!theMessageChannelListeners.isEmpty()) {
            for (MessageChannelListener listener : theMessageChannelListeners) {

                try {
                    listener.messageChannelClosed(this, reason, cause);
                } catch (Throwable e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Exception caught while notifying MessageChannelListener",e); //$NON-NLS-1$
                    }
                }
            }
        } else {
            // With no listeners, the cause is logged here so it is not lost.
            if (cause instanceof MessageChannelException) {
                MessageChannelException mcException = (MessageChannelException) cause;
                mcException.log(toString());
            }
            LOG.trace("{}: closed", this); //$NON-NLS-1$
        }
        // Listeners are dropped after the close notification, so they receive no further
        // callbacks.
        theMessageChannelListeners.clear();
    }

    /**
     * Notify listeners that a message has been read.
     * @param message
     * @throws MessageChannelException
     */
    protected final void notifyMessageRecieved(ChannelMessage message) throws MessageChannelException {
        if (!theMessageChannelListeners.isEmpty()) {

            for (MessageChannelListener listener : theMessageChannelListeners) {
                try {
                    listener.messageReceived(this, message);
                } catch (MessageChannelException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Exception caught while notifying MessageChannelListener",e); //$NON-NLS-1$
                    }
                }
            }
        } else {
            LOG.debug("Message discarded - no listener."); //$NON-NLS-1$
        }
    }

    protected abstract MessageChannelSendResult doSendMessages(MessageChannelFeeder feeder);

    /**
     * @return handler to permit read control
     */
    protected final ReadControlSource readControl() {
        return readControl;
    }

}
