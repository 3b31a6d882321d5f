package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.io.nio.ReadableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Base class for implementations of a channel to send a stream of
 * {@link Message}s.
 *
 */
public abstract class MessageChannelImpl implements MessageChannel {

    private static final Logger LOG = I18nLogger.getLogger(MessageChannelImpl.class);

    /**
     * Threshold in milliseconds, 2000 by default. It is checked only for writes that could not
     * finish immediately and had to wait for a deferred flush.
     */
    private static final long MESSAGE_SEND_DELAY_WARN = ConfigurationUtils.getLongSystemProperty(
            "diffusion.message.send_delay_warning_ms", 2_000L);

    /**
     * Possible output states.
     */
    private static final int READY_TO_SEND = 0;
    /**
     * READY_TO_SEND and BUSY swap through compare-and-set. CLOSED is terminal: setReadyToSend and
     * setBusy only move from the other open state, so they can never leave it.
     */
    private static final int BUSY = 1;
    private static final int CLOSED = 2;

    private final MessageChannelMultiplexerClient multiplexerClient;

    /**
     * @return The multiplexer client.
     */
    protected final MessageChannelMultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    /**
     * Installed once the channel has closed, so later callbacks reach no real listener. toString
     * names it in trace output.
     */
    private static final MessageChannelListener NULL_LISTENER =
            new MessageChannelListener.NullMessageChannelListener() {
                @Override
                public String toString() {
                    return "NULL_LISTENER";
                }
            };

    /** The connection details */
    private final ConnectionInfo connectionInfo;

    /** The maximum outputBuffer size that should be flushed to the
     * network. */
    private final int outputBufferSize;

    /** The outputState state. */
    private volatile int outputState = READY_TO_SEND;

    /**
     * Atomic updater for outputState.
     */
    private static final AtomicIntegerFieldUpdater<MessageChannelImpl> OUTPUT_STATE_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(MessageChannelImpl.class, "outputState");

    /** Listener for recipient of messages. */
    private volatile MessageChannelListener listener;

    /**
     * An action to be taken when the message channel has been closed, or
     * {@code null} if no action has been deferred. Used to defer closing the
     * listener until the channel has been closed.
     */
    private volatile Consumer<MessageChannelListener> closeNotifier;

    /**
     * @param connectionInfo The connection information for the channel.
     * @param outputBufferSize The output buffer size.
     * @param multiplexerClient The multiplexer client.
     * @param listener The channel listener.
     */
    protected MessageChannelImpl(
            ConnectionInfo connectionInfo,
            int outputBufferSize,
            MessageChannelMultiplexerClient multiplexerClient,
            MessageChannelListener listener) {
        this.connectionInfo = connectionInfo;
        this.outputBufferSize = outputBufferSize;
        this.multiplexerClient = multiplexerClient;
        this.listener = listener;
    }

    @Override
    @MultiplexerOnly
    public final void setReadyToSend() {
        // Moves only BUSY to READY_TO_SEND. On a closed channel this fails and the state stays
        // CLOSED.
        boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, BUSY, READY_TO_SEND);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setReadyToSend -> {}", this, result);
        }
    }

    @Override
    @MultiplexerOnly
    public final void setBusy() {
        boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, READY_TO_SEND, BUSY);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setBusy -> {}", this, result);
        }
    }

    private boolean setClosed() {
        // getAndSet reports true only to the first caller. This makes close and onCloseCompleted
        // notify the listener at most once between them.
        boolean result = OUTPUT_STATE_UPDATER.getAndSet(this, CLOSED) != CLOSED;
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setClosed -> {}", this, result);
        }
        return result;
    }

    @Override
    @MultiplexerOnly
    public boolean prepareToSend() {
        return outputState == READY_TO_SEND;
    }

    @Override
    @MultiplexerOnly
    public final boolean isOutputOpen() {
        return outputState != CLOSED;
    }

    @Override
    public void setListener(MessageChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public final void removeListener() {
        setListener(NULL_LISTENER);
    }

    @Override
    @MultiplexerOnly
    public final int getOutputBufferSize() {
        return outputBufferSize;
    }

    @Override
    public final ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public final void close(MessageChannelClosedReason reason, Throwable cause) {
        // The trailing Throwable has no placeholder, so SLF4J logs it as the exception with its
        // stack trace.
        LOG.trace("{}: close({})", this, reason, cause);
        if (setClosed()) {
            // Connections are shut before the listener hears of the closure.
            forceCloseConnections();

            listener.messageChannelClosed(reason, cause);
            // The listener is replaced after notification so that late write completions do not
            // reach it.
            removeListener();
        }
    }

    /**
     * Force the close of the connection(s). Default implementation delegates
     * to the channel close method, but this can be overridden by subclasses
     * to do more complex closure strategies.
     */
    protected void forceCloseConnections() {
        getChannel().close();
    }

    protected final void closeInbound(
            ReadableNetworkChannel readChannel,
            Runnable onComplete) {
        LOG.trace("{}: closeInbound({})", this, readChannel);
        // The inbound side is closed as a multiplexer event rather than on the calling thread.
        // onComplete runs when that close finishes.
        multiplexerClient.enqueueEvent(
                state -> readChannel.nonBlockingCloseInbound(multiplexerClient, onComplete));
    }

    @Override
    public void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause) {
        LOG.trace("'{}': onCloseOutbound({})", this, reason, cause);
        // Notification is deferred until onCloseCompleted. A later call replaces an earlier one,
        // so only the last reason and cause are kept.
        closeNotifier = l -> l.messageChannelClosed(reason, cause);
    }

    @Override
    public final void onCloseCompleted(MessageChannelClosedReason reason) {
        // If close already ran, this is false and any deferred notifier is dropped.
        if (setClosed()) {
            // Pass any deferred close to the listener
            Consumer<MessageChannelListener> notifier = closeNotifier;
            if (notifier != null) {
                // The deferred outbound reason and cause take precedence over the reason passed
                // here.
                notifier.accept(listener);
            }
            else {
                listener.messageChannelClosed(reason, null);
            }
            removeListener();
        }
    }

    @Override
    public void requestLocalClose() {
        close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
    }

    @Override
    @MultiplexerOnly
    public void closeOutbound(
            MessageChannelClosedReason reason,
            MultiplexerExecutor multiplexerExecutor,
            DirectByteBufferPool directByteBufferPool) {
        // ex is null when the outbound close succeeds. It is recorded either way.
        getChannel().nonBlockingCloseOutbound(directByteBufferPool, multiplexerExecutor)
                .whenComplete((result, ex) -> onCloseOutbound(reason, ex));
    }

    /**
     * Write a buffer.
     *
     *
     * @param state The current multiplexer task state.
     * @param outputBuffer The output buffer.
     * @param feeder The message feeder
     * @param resultType The SendResult for the write complete.
     * @param messageCount The message count.
     * @param billedMessageCount The billed message count.
     * @param startTime The time the write started.
     * @param partialWriteExecutor Executor for subsequent write tasks.
     */
    @MultiplexerOnly
    protected final void writeBuffer(
            MultiplexerState state,
            ByteBuffer outputBuffer,
            MessageChannelFeeder feeder,
            MessageChannelListener.SendResult resultType,
            int messageCount,
            int billedMessageCount,
            long startTime,
            MultiplexerExecutor partialWriteExecutor) {
        writeBufferToChannel(
                getChannel(),
                state,
                outputBuffer,
                feeder,
                resultType,
                messageCount,
                billedMessageCount,
                startTime,
                partialWriteExecutor);
    }

    @MultiplexerOnly
    protected final void writeBufferToChannel(
            NonBlockingWritableNetworkChannel channel,
            MultiplexerState state,
            ByteBuffer outputBuffer,
            MessageChannelFeeder feeder,
            MessageChannelListener.SendResult result,
            int messageCount,
            int billedMessageCount,
            long startTime,
            MultiplexerExecutor multiplexerExecutor) {
        // Captured before the write because the write advances the buffer position. For example,
        // 1024 remaining bytes are reported as 1024 written even once remaining() is 0.
        int bytesToWrite = outputBuffer.remaining();

        try {
            boolean success = channel.nonBlockingWriteImmediate(
                    outputBuffer,
                    state.getDirectByteBufferPool());

            // True means every byte went out immediately. False means the rest is held by the
            // channel until the socket is writable.
            if (success) {
                // Wrote all the data
                onWriteComplete(
                        state,
                        result,
                        messageCount,
                        billedMessageCount,
                        bytesToWrite,
                        startTime,
                        multiplexerExecutor);
            }
            else {
                // Incomplete write
                channel.flushWhenWriteReady(multiplexerExecutor)
                        .whenComplete((flushes, e1) -> {
                            // A failed deferred flush closes the channel, and the listener gets no
                            // send-complete callback.
                            if (e1 != null) {
                                close(MessageChannelClosedReason.WRITE_ERROR, e1);
                            }
                            else {
                                onWriteComplete(
                                        state,
                                        result,
                                        messageCount,
                                        billedMessageCount,
                                        bytesToWrite,
                                        startTime,
                                        multiplexerExecutor);

                                // The delay is logged only for deferred writes, and after the
                                // listener has been told.
                                logDelayedWrite(feeder, messageCount, bytesToWrite, startTime);
                            }
                        });
            }
        }
        catch (IOException e) {
            close(MessageChannelClosedReason.WRITE_ERROR, e);
        }
    }

    /**
     * Callback to inform the listener that the write completed.
     *
     * @param state The current multiplexer task states.
     * @param result The SendResult for the write complete.
     * @param messageCount The message count.
     * @param billedMessageCount The billed message count.
     * @param bytesWritten The number of bytes written.
     * @param startTime The time the write started.
     * @param multiplexerExecutor Executor for subsequent write tasks.
     */
    @MultiplexerOnly
    private void onWriteComplete(
            MultiplexerState state,
            MessageChannelListener.SendResult result,
            int messageCount,
            int billedMessageCount,
            int bytesWritten,
            long startTime,
            MultiplexerExecutor multiplexerExecutor) {
        listener.messageSendComplete(
                state,
                result,
                messageCount,
                billedMessageCount,
                bytesWritten,
                startTime);

        // ABORT closes the outbound side instead of calling writeBufferComplete.
        if (result == MessageChannelListener.SendResult.ABORT) {
            closeOutbound(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, multiplexerExecutor,
                    state.getDirectByteBufferPool());
        }
        else {
            writeBufferComplete();
        }
    }

    private static void logDelayedWrite(
            MessageChannelFeeder channel,
            int messagesSent,
            int bytesWritten,
            long startTime) {
        // Avoids reading the clock when neither level would log.
        if (LOG.isWarnEnabled() || LOG.isTraceEnabled()) {
            long took = SystemTime.currentTimeMillis() - startTime;
            // Strictly over the threshold and with warn enabled, it logs a warning. Otherwise,
            // including slow writes when warn is off, it logs at trace with the same message.
            if (took > MESSAGE_SEND_DELAY_WARN && LOG.isWarnEnabled()) {
                LOG.warn("MESSAGE_CHANNEL_SEND_DELAY",
                        messagesSent, bytesWritten, channel, took);
            }
            else {
                LOG.trace("MESSAGE_CHANNEL_SEND_DELAY",
                        messagesSent, bytesWritten, channel, took);
            }
        }
    }

    /**
     * Action executed when all data has been written to the channel.
     */
    @MultiplexerOnly
    protected abstract void writeBufferComplete();

    /**
     * @return The output channel for the concrete implementation
     */
    protected abstract NonBlockingWritableNetworkChannel getChannel();

    /**
     * @see com.dortaria.diffusion.comms.connection.ConnectionInfo#isSecure()
     */
    @Override
    public final boolean isSecure() {
        return getChannel().isSecure();
    }

    @Override
    @MultiplexerOnly
    public final void sendMessages(
            MultiplexerState state,
            MessageChannelFeeder feeder,
            long now,
            MultiplexerExecutor partialWriteExecutor) {

        // Set before the feeder is inspected. The compare-and-set silently fails if the channel is
        // already busy or closed.
        setBusy();

        Message firstMessage = feeder.peekMessage();
        // An empty feeder still calls writeBufferComplete so that the busy state is released.
        if (firstMessage == null) {
            LOG.trace("Nothing to write");
            writeBufferComplete();
            return;
        }

        // The message is peeked and then polled, so doSendMessages receives a message already
        // removed from the feeder.
        removePolled(feeder, firstMessage);

        doSendMessages(state, firstMessage, feeder, now, partialWriteExecutor);
    }

    protected final MessageChannelListener getListener() {
        return listener;
    }

    /**
     * @param now The current time in ms.
     * @param partialWriteExecutor Executor for subsequent write tasks.
     */
    @MultiplexerOnly
    protected abstract void doSendMessages(
            MultiplexerState state,
            Message firstMessage,
            MessageChannelFeeder publisher,
            long now,
            MultiplexerExecutor partialWriteExecutor);

    @Override
    @MultiplexerOnly
    public void writeResponse(
            ByteBuffer buffer,
            DirectByteBufferPool directBufferPool,
            MultiplexerExecutor partialWriteExecutor) {

        // The channel stays busy until the write completes. Success makes it ready again and
        // failure closes it.
        setBusy();
        getChannel()
                .nonBlockingWrite(buffer, directBufferPool, partialWriteExecutor)
                .whenComplete((result, e) -> {
                    if (e != null) {
                        close(MessageChannelClosedReason.WRITE_ERROR, e);
                    }
                    else {
                        setReadyToSend();
                    }
                });
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + outputStateToString() + "]:" + getChannel();
    }

    /**
     * @return The output state as a printable string. Used for debug.
     */
    protected final String outputStateToString() {
        switch (outputState) {
            case READY_TO_SEND: return "READY_TO_SEND";
            case BUSY: return "BUSY";
            // Covers CLOSED and any unexpected value.
            default: return "CLOSED";
        }
    }

    /**
     * Ensures the polled message is the original message to be processed.
     * @param feeder The feeder to poll.
     * @param expected The original message to confirm is returned.
     */
    protected static void removePolled(MessageChannelFeeder feeder, Message expected) {
        Message removed = feeder.pollMessage();
        // Checked only when assertions are enabled. Otherwise the polled message is discarded
        // unchecked.
        assert removed == expected : "Expected " + expected + ", got " + removed;
    }

    @Override
    public boolean nonBlockingFlush(DirectByteBufferPool directByteBufferPool) throws IOException {
        try {
            return getChannel().nonBlockingFlush(directByteBufferPool);
        }
        catch (IOException e) {
            // Force close if flush complete fails
            close(MessageChannelClosedReason.WRITE_ERROR, e);
            // The channel is closed first and the exception is then rethrown, so the caller still
            // sees the failure.
            throw e;
        }
    }
}
