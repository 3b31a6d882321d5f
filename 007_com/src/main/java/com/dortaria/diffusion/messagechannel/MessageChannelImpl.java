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
import com.dortaria.diffusion.message.MessageChannelListener.SendResult;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Concrete implementation of a message channel.
 *
 */
public abstract class MessageChannelImpl implements MessageChannel {

    private static final Logger LOG = I18nLogger.getLogger(MessageChannelImpl.class);
    /**
     * The multiplexer client for the message channel.
     */
    protected final MessageChannelMultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    /**
     * Threshold in milliseconds for warning about a deferred write, taken from a system property
     * and defaulting to 2000.
     */
    private static final long MESSAGE_SEND_DELAY_WARN = ConfigurationUtils
        .getLongSystemProperty("diffusion.message.send_delay_warning_ms", 2000L);
    private final MessageChannelMultiplexerClient multiplexerClient;
    /**
     * Installed in place of the real listener once the channel closes, so later callbacks go
     * nowhere; toString names it in trace output.
     */
    private static final MessageChannelListener NULL_LISTENER = new MessageChannelListener
        .NullMessageChannelListener() {
        @Override
        public String toString() {
            return "NULL_LISTENER";
        }
    };

    private final ConnectionInfo connectionInfo;
    private final int outputBufferSize;

    /**
     * READY_TO_SEND and BUSY switch by compare-and-set. CLOSED is terminal and is entered only
     * through getAndSet in setClosed, so neither setBusy nor setReadyToSend can reopen a closed
     * channel.
     */
    private static final int READY_TO_SEND = 0;
    private static final int BUSY = 1;
    private static final int CLOSED = 2;

    /**
     * {@link MessageChannel} output state: {@link #READY_TO_SEND}, {@link #BUSY}, or {@link #CLOSED}
     */
    private volatile int outputState = READY_TO_SEND;

    private static final AtomicIntegerFieldUpdater<MessageChannelImpl> OUTPUT_STATE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(MessageChannelImpl.class, "outputState");

    /**
     * Volatile because setListener and close are not limited to the multiplexer thread, while
     * sends read the listener there.
     */
    private volatile MessageChannelListener listener;
    /**
     * Written by onCloseOutbound and read by onCloseCompleted, which may run from different
     * completion callbacks.
     */
    private volatile Consumer<MessageChannelListener> closeNotifier;

    /**
     * Constructor.
     *
     * @param connectionInfo    the connection information
     * @param outputBufferSize  the output buffer size
     * @param multiplexerClient the multiplexer client
     * @param listener          {@link MessageChannelListener} for {@link MessageChannel} events
     */
    protected MessageChannelImpl(ConnectionInfo connectionInfo,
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
        // Does nothing unless the state is BUSY, for example after close. The result is only
        // traced.
        final boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, BUSY, READY_TO_SEND);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setReadyToSend -> {}", this, result);
        }
    }

    @Override
    @MultiplexerOnly
    public final void setBusy() {
        // Fails if the state is already BUSY or CLOSED. Callers carry on regardless, so this does
        // not stop a send on a closed channel.
        final boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, READY_TO_SEND, BUSY);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setBusy -> {}", this, result);
        }
    }

    /**
     * Initialises in busy state.
     */
    protected final void setBusyInitial() {
        // Plain write with no compare, so it would overwrite CLOSED. It is meant for use before
        // the channel is shared.
        outputState = BUSY;
    }

    private boolean setClosed() {
        // getAndSet lets exactly one caller see true, so close and onCloseCompleted racing each
        // other notify the listener only once.
        final boolean result = OUTPUT_STATE_UPDATER.getAndSet(this, CLOSED) != CLOSED;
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
        LOG.trace("{}: close({})", this, reason, cause);

        // Force close the underlying connection if the state changed to closed
        if (setClosed()) {
            // The connection is closed before the listener hears of it, so the listener never sees
            // an open connection on a closed channel.
            forceCloseConnections();
            listener.messageChannelClosed(this, reason, cause);
            // Replacing the listener after the close notification keeps send completions and later
            // events from reaching the old listener.
            removeListener();
        }
    }

    /**
     * Closes the underlying channel.
     */
    protected void forceCloseConnections() {
        getChannel().close();
    }

    /**
     * Enqueues an event to run on the multiplexer thread
     * to close the inbound channel.
     *
     * @param channel that requires inbound closing
     * @param onComplete task to undertake on close
     */
    protected final void closeInbound(ReadableNetworkChannel channel, Runnable onComplete) {
        LOG.trace("{}: closeInbound({})", this, channel);
        multiplexerClient.enqueueEvent(
            multiplexerState -> channel.nonBlockingCloseInbound(multiplexerClient, onComplete));
    }

    @Override
    public void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause) {
        LOG.trace("'{}': onCloseOutbound({})", this, reason, cause);

        // Keeps the outbound reason and cause so onCloseCompleted reports them instead of its own
        // reason with a null cause. Only the latest call is kept.
        closeNotifier = channelListener -> channelListener.messageChannelClosed(this, reason, cause);
    }

    @Override
    public final void onCloseCompleted(MessageChannelClosedReason reason) {
        // If close already ran, this returns false and the stored notifier is never used.
        if (setClosed()) {
            final Consumer<MessageChannelListener> notifier = closeNotifier;
            if (notifier != null) {
                notifier.accept(listener);
            } else {
                listener.messageChannelClosed(this, reason, null);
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
    public void closeOutbound(MessageChannelClosedReason reason,
                              MultiplexerExecutor multiplexerExecutor,
                              ByteBufferPool bufferPool) {
        // Only a failed outbound close completes the channel here. After a successful one,
        // onCloseCompleted must come from another path, and the stored notifier then supplies this
        // reason.
        getChannel().nonBlockingCloseOutbound(bufferPool, multiplexerExecutor).whenComplete((result, ex) -> {
            // Recorded before completion so that, on failure, the notifier carries the exception
            // as the cause.
            onCloseOutbound(reason, ex);
            if (ex != null) {
                onCloseCompleted(reason);
            }
        });
    }

    /**
     * Write a buffer.
     *
     * @param state  The multiplexer state.
     * @param buffer The buffer to write.
     * @param feeder The feeder to poll for more messages to be sent.
     * @param resultType if a full buffer is sent, the result to send to listener.
     * @param messageCount How many messages are in the buffer.
     * @param billedMessages How many billed messages are in the buffer.
     * @param startTime When the send operations started getting messages.
     * @param partialWriteExecutor The {@link MultiplexerExecutor} to use when waiting for a partial write to complete.
     */
    @MultiplexerOnly
    protected final void writeBuffer(MultiplexerState state,
                                     ByteBuffer buffer,
                                     MessageChannelFeeder feeder,
                                     SendResult resultType,
                                     int messageCount,
                                     int billedMessages,
                                     long startTime,
                                     MultiplexerExecutor partialWriteExecutor) {
        writeBufferToChannel(
            getChannel(),
            state,
            buffer,
            feeder,
            resultType,
            messageCount,
            billedMessages,
            startTime,
            partialWriteExecutor);
    }

    /**
     * Write a buffer to a channel.
     *
     * @param channel the channel to write to.
     * @param state  The multiplexer state.
     * @param buffer The buffer to write.
     * @param feeder The feeder to poll for more messages to be sent.
     * @param resultType if a full buffer is sent, the result to send to listener.
     * @param messageCount How many messages are in the buffer.
     * @param billedMessages How many billed messages are in the buffer.
     * @param startTime When the send operations started getting messages.
     * @param multiplexerExecutor The {@link MultiplexerExecutor} to use when waiting for a partial write to complete.
     */
    @MultiplexerOnly
    protected final void writeBufferToChannel(NonBlockingWritableNetworkChannel channel,
                                              MultiplexerState state,
                                              ByteBuffer buffer,
                                              MessageChannelFeeder feeder,
                                              SendResult resultType,
                                              int messageCount,
                                              int billedMessages,
                                              long startTime,
                                              MultiplexerExecutor multiplexerExecutor) {
        // Taken before writing, because the write advances the buffer position and remaining()
        // would then report fewer bytes.
        final int bytesToWrite = buffer.remaining();
        try {
            // True means the whole buffer went out now. Otherwise the rest is queued, and
            // completion waits until the channel is writable.
            if (channel.nonBlockingWriteImmediate(buffer, state.getByteBufferPool())) {
                onWriteComplete(state, resultType, messageCount, billedMessages, bytesToWrite, startTime,
                                multiplexerExecutor);
            } else {
                channel.flushWhenWriteReady(multiplexerExecutor).whenComplete((flushes, error) -> {
                    if (error != null) {
                        close(MessageChannelClosedReason.WRITE_ERROR, error);
                    } else {
                        onWriteComplete(state, resultType, messageCount, billedMessages, bytesToWrite, startTime,
                            multiplexerExecutor);
                        // Only the deferred path checks the delay. It runs after the listener has
                        // been told the send completed.
                        logDelayedWrite(feeder, messageCount, bytesToWrite, startTime);
                    }
                });
            }
        } catch (IOException e) {
            close(MessageChannelClosedReason.WRITE_ERROR, e);
        }
    }

    @MultiplexerOnly
    private void onWriteComplete(MultiplexerState state,
                                 SendResult resultType,
                                 int messageCount,
                                 int billedMessages,
                                 int bytesToWrite,
                                 long startTime,
                                 MultiplexerExecutor multiplexerExecutor) {
        listener.messageSendComplete(
            state,
            resultType,
            messageCount,
            billedMessages,
            bytesToWrite,
            startTime
        );
        // ABORT still reports the send to the listener, then closes the outbound side instead of
        // letting the subclass make the channel ready again.
        if (resultType == SendResult.ABORT) {
            closeOutbound(
                MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                multiplexerExecutor,
                state.getByteBufferPool()
            );
        } else {
            writeBufferComplete();
        }
    }

    private static void logDelayedWrite(MessageChannelFeeder feeder,
                                        int messagesToWrite,
                                        int bytesToWrite,
                                        long messageWriteStartTime) {
        if (LOG.isWarnEnabled() || LOG.isTraceEnabled()) {
            final long took = SystemTime.currentTimeMillis() - messageWriteStartTime;
            // With the 2000 ms default, a write started 2500 ms earlier logs at warn. A shorter
            // delay, or warn disabled, logs at trace.
            if (took > MESSAGE_SEND_DELAY_WARN && LOG.isWarnEnabled()) {
                LOG.warn("MESSAGE_CHANNEL_SEND_DELAY",
                    messagesToWrite, bytesToWrite, feeder, took);
            } else {
                LOG.trace("MESSAGE_CHANNEL_SEND_DELAY",
                    messagesToWrite, bytesToWrite, feeder, took);
            }
        }
    }

    /**
     * The buffer send has completed. Derived classes decide how the
     * channel proceeds after the send.
     */
    @MultiplexerOnly
    protected abstract void writeBufferComplete();

    /**
     * Get the network channel associated with this message channel.
     */
    protected abstract NonBlockingWritableNetworkChannel getChannel();

    @Override
    public final boolean isSecure() {
        return getChannel().isSecure();
    }

    @Override
    @MultiplexerOnly
    public final void sendMessages(MultiplexerState state, MessageChannelFeeder feeder, long messageWriteStartTime,
                                   MultiplexerExecutor partialWriteExecutor) {
        // Marked BUSY before peeking, so prepareToSend reports false until writeBufferComplete or
        // a write completion restores the state.
        setBusy();

        // The feeder may have no message to send us.
        final Message firstMessage = feeder.peekMessage();
        if (firstMessage == null) {
            LOG.trace("Nothing to write");
            // An empty feeder still calls writeBufferComplete, so the subclass can return the
            // channel from BUSY.
            writeBufferComplete();
            return;
        }
        // The first message is removed only once it is known to exist, and doSendMessages receives
        // it already removed from the feeder.
        removePolled(feeder, firstMessage);

        doSendMessages(state, firstMessage, feeder, messageWriteStartTime, partialWriteExecutor);
    }

    /**
     * @return the listener for {@link MessageChannel} events.
     */
    protected final MessageChannelListener getListener() {
        return listener;
    }

    /**
     * Abstract method for implementing processing of filled sending queue.
     *
     * @param state                The multiplexer state.
     * @param firstMessage         The already polled first message to send.
     * @param feeder               The feeder to poll for more messages to be sent.
     * @param messageWriteStartTime When the send operations started getting messages.
     * @param partialWriteExecutor The {@link MultiplexerExecutor} to use when waiting for a partial write to complete.
     */
    @MultiplexerOnly
    protected abstract void doSendMessages(final MultiplexerState state,
                                           final Message firstMessage,
                                           final MessageChannelFeeder feeder,
                                           final long messageWriteStartTime,
                                           final MultiplexerExecutor partialWriteExecutor);

    @Override
    @MultiplexerOnly
    public void writeResponse(ByteBuffer data, ByteBufferPool byteBufferPool,
                              MultiplexerExecutor multiplexerExecutor) {
        // Stays BUSY until the write finishes. Success returns the channel to READY_TO_SEND, and
        // an error closes it.
        setBusy();
        getChannel()
            .nonBlockingWrite(data, byteBufferPool, multiplexerExecutor)
            .whenComplete((result, e) -> {
                if (e != null) {
                    close(MessageChannelClosedReason.WRITE_ERROR, e);
                } else {
                    setReadyToSend();
                }
            });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + outputStateToString() + "]:" + getChannel();
    }

    /**
     * Helper to convert the connection state to human-readable form.
     *
     * @return The state as human readable.
     */
    protected final String outputStateToString() {
        switch (outputState) {
            case READY_TO_SEND:
                return "READY_TO_SEND";
            case BUSY:
                return "BUSY";
            // Any value other than 0 or 1 prints as CLOSED.
            default:
                return "CLOSED";
        }
    }

    /**
     * Poll a message from the feeder and ensure it is the expected one.
     *
     * @param feeder the feeder to poll.
     * @param expected the expected message.
     */
    protected static void removePolled(MessageChannelFeeder feeder, Message expected) {
        final Message removed = feeder.pollMessage();
        // Compared only when assertions are enabled. Otherwise the polled message is taken without
        // any check.
        assert removed == expected : "Expected " + expected + ", got " + removed;
    }

    @Override
    public boolean nonBlockingFlush(ByteBufferPool bufferPool) throws IOException {
        try {
            return getChannel().nonBlockingFlush(bufferPool);
        } catch (IOException e) {
            // Closes before rethrowing, so the listener has already been told of the write error
            // by the time the caller sees the exception.
            close(MessageChannelClosedReason.WRITE_ERROR, e);
            throw e;
        }
    }

}
