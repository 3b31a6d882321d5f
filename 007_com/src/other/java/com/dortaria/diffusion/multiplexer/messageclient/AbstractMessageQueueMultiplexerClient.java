package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.RecoveryBuffer;
import com.dortaria.diffusion.messagequeue.RecoveryBufferImpl;
import com.dortaria.diffusion.multiplexer.BaseMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Convenience implementation of {@link MessageQueueMultiplexerClient} with optional support for {@link RecoveryBuffer}.
 *
 * @param <T> the type of the parent
 * @param <C> the type of the {@link MessageQueueMultiplexerClientCallbacks}
 */
@NotThreadSafe
public abstract class AbstractMessageQueueMultiplexerClient<
    T extends Multiplexer,
    C extends MessageQueueMultiplexerClientCallbacks>
    extends BaseMultiplexerClient<T>
    implements MessageQueueMultiplexerClient, MessageQueueMultiplexerState, MessageChannelFeeder {

    /**
     * The property to set to indicate how long to wait for the network to become available for pushing data.
     */
    public static final String NETWORK_PUSH_TIMEOUT_PROPERTY = "diffusion.outbound.push_timeout";

    /**
     * Upper bound, default 1 ms, on each wait between push attempts while recovering from a full
     * queue.
     */
    private static final Long NETWORK_PUSH_RETRY_DELAY_MS =
        ConfigurationUtils.getLongSystemProperty("diffusion.outbound.push_retry_delay", 1L);

    private static final Logger LOG = I18nLogger.getLogger(AbstractMessageQueueMultiplexerClient.class);

    /**
     * Index size passed to every real recovery buffer; defaults to 8.
     */
    private static final int RECOVERY_BUFFER_INDEX_SIZE =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.recoverybuffer.size", 0x8);

    private final OutboundMessageQueue messageQueue;
    private final C clientCallbacks;
    private final RecoveryBuffer recoveryBuffer;
    @MultiplexerOnly
    private MessageChannel messageChannel;

    /**
     * Constructor.
     *
     * @param parent the multiplexer
     * @param messageQueue the queue of outbound messages for the client
     * @param recoveryBufferSize The size of the primary buffer in the Recovery Buffer.
     * @param clientCallbacks the library callback facade
     */
    protected AbstractMessageQueueMultiplexerClient(
        T parent,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize,
        C clientCallbacks) {
        super(parent);
        this.messageQueue = messageQueue;
        this.clientCallbacks = clientCallbacks;

        // A real recovery buffer exists only when both the buffer size and the reconnect period
        // are positive; otherwise the shared empty buffer is used, so later calls need no null
        // checks.
        if (recoveryBufferSize > 0 && clientCallbacks.getReconnectPeriod() > 0) {
            recoveryBuffer = new RecoveryBufferImpl(recoveryBufferSize, RECOVERY_BUFFER_INDEX_SIZE);
        }
        else {
            recoveryBuffer = RecoveryBuffer.EMPTY_RECOVERY_BUFFER;
        }
    }

    /**
     * @return the library callback facade
     */
    protected final C getClientCallbacks() {
        return clientCallbacks;
    }

    /**
     * @return the message channel
     */
    @MultiplexerOnly
    protected final MessageChannel getMessageChannel() {
        return messageChannel;
    }

    @MultiplexerOnly
    @Override
    public OutboundMessageQueue getMessageQueue() {
        return messageQueue;
    }

    /**
     * Determine if this client should be added to the queue of actionable clients.
     *
     * @return {@code true} if there are messages and the message channel is up.
     */
    @MultiplexerOnly
    private boolean isReadyToProcess() {
        final MessageChannel channel = messageChannel;
        // prepareToSend is evaluated last, so it is only called when a channel exists and messages
        // are waiting.
        return channel != null && messageQueue.hasAvailableMessages() && channel.prepareToSend();
    }

    @Override
    public final void dispatchInNonMultiplexerThread(Runnable callback) {
        getMultiplexer().dispatchInNonMultiplexerThread(callback);
    }

    @Override
    @MultiplexerOnly
    public final boolean process(MultiplexerState state, final long time) {
        if (!isRegistered()) {
            /* the message channel was closed in an event before this send */
            return false;
        }

        // Marked before the readiness check, so this happens even when nothing is sent.
        markProcessed();

        if (!isReadyToProcess()) {
            /* Maybe the message channel failed to open or something. Either way, we're not ready to
             * process. */
            return false;
        }

        sendMessages(state, time);

        // Checked again after sending: if messages remain and the channel can still send, the
        // client is queued for another round.
        if (isReadyToProcess()) {
            /* Not all the messages were sent. */
            state.queueForProcessing(this);
        }
        return true;
    }

    /**
     * Helper for {@link #process(MultiplexerState, long)} - sends messages and does housekeeping.
     *
     * @param state the multiplexer state
     * @param time the send time
     */
    @MultiplexerOnly
    protected void sendMessages(MultiplexerState state, final long time) {
        final MessageChannel mc = messageChannel;

        LOG.trace("Sending messages to {}...", mc);
        mc.sendMessages(state, this, time, this);

        // When markTime reports true, a trim is scheduled after the trim period.
        if (recoveryBuffer.markTime(time)) {
            state.trimRecoveryBufferAfter(getTrimPeriod(state), this);
        }
    }

    private int getTrimPeriod(MultiplexerState state) {
        // The smaller of the reconnect period and the multiplexer's maximum trim time, narrowed to
        // int.
        return (int)Math.min(clientCallbacks.getReconnectPeriod(), state.getMaximumRecoveryTrimTime());
    }

    @MultiplexerOnly
    @Override
    public final boolean sendMessage(MultiplexerState state, Message message) {
        /* Multiplexer clients are not synchronized so a message can be sent in the processing
         * phase of multiplexer events when the client is already closed. */
        if (!isRegistered()) {
            return false;
        }

        final OutboundMessageQueue queue = getMessageQueue();
        // If the message cannot be queued, even after recovery, the session is closed and
        // unregistered and the message is dropped.
        if (!tryQueue(queue, state, message)) {
            // failed to queue message
            closeSessionOnQueueOverflow(state, queue, message);
            return false;
        }

        state.queueForProcessing(this);

        return true;
    }

    /**
     * Closes the session down due to an overflowing queue.
     *
     * @param state the multiplexer state
     * @param queue the queue
     * @param message the message that overflowed (meaning that the queue can't be trusted)
     */
    protected final void closeSessionOnQueueOverflow(MultiplexerState state, OutboundMessageQueue queue, Message message) {
        // Taken before unregister, which clears the queue.
        final String queueSummary = queue.createSummary();

        if (LOG.isWarnEnabled()) {
            final String reason = queue.describeOverflow();
            LOG.warn("QUEUES_MESSAGE_QUEUE_LIMIT_REACHED", clientCallbacks, message.bodySize(), reason, queueSummary);
        }
        /* Close the session on queue overflow */
        if (messageChannel != null) {
            messageChannel.closeOutbound(
                MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED, this, state.getByteBufferPool());
        }
        unregister(state);
    }

    /**
     * Helper for {@link #sendMessage(MultiplexerState, Message)}.
     *
     * @param queue the queue
     * @param state the multiplexer state
     * @param message the message
     * @return {@code true} if the message was accepted or queue space was recovered
     */
    private boolean tryQueue(OutboundMessageQueue queue, MultiplexerState state, Message message) {
        // Any result other than ACCEPTED or QUEUE_FULL fails at once, with no attempt to recover
        // space.
        switch (queue.queue(message)) {
        case ACCEPTED:
            return true;
        case QUEUE_FULL:
            return recoverFromOverflow(state, queue, message);
        default:
            return false;
        }
    }

    /**
     * Called when a message overflows the queue.
     * <p>
     * It supports network congestion by recovering space in the queue by pushing what it has to the network
     * for up to {@link #getNetworkPushTimeout}.
     *
     * @param state the multiplexer state
     * @param queue the queue
     * @param message the message
     * @return {@code true} if queue space recovered
     */
    @MultiplexerOnly
    protected boolean recoverFromOverflow(MultiplexerState state, OutboundMessageQueue queue, Message message) {
        long now = state.getLastTime();
        // A timeout of 0 gives endTime == now, so the loop never runs and the overflow is not
        // recovered.
        long endTime = now + getNetworkPushTimeout();
        while (now < endTime) {
            MessageChannel transport = getMessageChannel();

            if (transport == null || !transport.isOutputOpen()) {
                // queue can no longer be managed so must be closed
                return false;
            }

            if (recoverQueueSpaceBySendingData(state, queue, message, transport, now)) {
                // queue now has space
                return true;
            }
            // Each wait is capped by both the retry delay and the deadline; the time returned
            // becomes the new now, which is what ends the loop.
            now = state.processClientsOrPark(now, Math.min(endTime, now + NETWORK_PUSH_RETRY_DELAY_MS));
        }

        return false;
    }

    /**
     * @return the time left to recover space by sending data in the queue.
     */
    protected int getNetworkPushTimeout() {
        // system property takes priority if specified.
        final int overridden = ConfigurationUtils.getIntegerSystemProperty(NETWORK_PUSH_TIMEOUT_PROPERTY, -1);
        // The default of -1 means unset, so a property value of 0 is honoured and disables
        // recovery.
        if (overridden >= 0) {
            return overridden;
        }
        else {
            // Without a channel the timeout is 0. Otherwise it is the output buffer size shifted
            // right by 7, e.g. 65536 bytes gives 512, and anything under 128 bytes gives the
            // minimum of 1.
            final MessageChannel channel = getMessageChannel();
            if (channel == null) {
                return 0;
            }

            // default: output buffer size divided by 128, at least 1
            return Math.max(1, channel.getOutputBufferSize() >> 7);
        }
    }

    /**
     * Tries {@link #sendMessages sending} messages and then checks to see if a message can now be queued.
     *
     * @param state multiplexer state
     * @param queue the queue
     * @param message the message that will not be queued until space recovered
     * @param transport the message channel
     * @param time the current time
     * @return {@code true} if there is now room in the queue for the specified message
     */
    private boolean recoverQueueSpaceBySendingData(
        MultiplexerState state,
        OutboundMessageQueue queue,
        Message message,
        MessageChannel transport,
        long time) {
        try {
            // Messages are sent only if the channel is ready or a non-blocking flush of pending
            // output succeeds. A failed flush counts as no space recovered, and the caller keeps
            // retrying until its deadline.
            if (transport.prepareToSend() || transport.nonBlockingFlush(state.getByteBufferPool())) {
                // try to push meta-data from queue to network to recover space
                sendMessages(state, time);

                if (queue.hasCapacityFor(message)) {
                    // queue now has space
                    return true;
                }
            }
        }
        catch (IOException e) {
            LOG.trace("nonBlockingFlush failed", e);
        }

        return false;
    }

    @Override
    @MultiplexerOnly
    protected final void doUnregister(MultiplexerState state) {
        // With the channel gone, isReadyToProcess stays false; queued and recoverable messages are
        // discarded.
        messageChannel = null;
        messageQueue.clear();
        recoveryBuffer.clear();
    }

    @MultiplexerOnly
    @Override
    public final Message peekMessage() {
        return getMessageQueue().peek();
    }

    @MultiplexerOnly
    @Override
    public final Message pollMessage() {
        // Each polled message is kept in the recovery buffer and the sequence advances by one, so
        // the sequence counts messages taken from the queue.
        final Message polled = messageQueue.poll();
        recoveryBuffer.put(polled);
        messageQueue.addToSequence(1);
        return polled;
    }

    @Override
    @MultiplexerOnly
    public final void trimRecoveryBuffer(MultiplexerState state, long time) {
        final MessageChannel mc = messageChannel;
        if (mc != null && mc.isOutputOpen()) {
            final int trimPeriod = getTrimPeriod(state);
            if (recoveryBuffer.flush(time - trimPeriod)) {
                state.trimRecoveryBufferAfter(trimPeriod, this);
            }
        }
    }

    /**
     * Recover any missed messages because of a connection failure.
     *
     * @param state the multiplexer state
     * @param recipientLastSequence The last sequence received by the client whose connection was lost
     */
    @MultiplexerOnly
    protected final void recoverMessages(MultiplexerState state, int recipientLastSequence) {
        final int currentSequence = messageQueue.getSequence();
        // Messages sent but not received, e.g. sequence 10 and recipient at 7 gives 3.
        final int missing = currentSequence - recipientLastSequence;

        if (recoveryBuffer.canRecover(missing)) {
            // add all waiting messages to a new list
            final List<Message> snapshot = new ArrayList<>(messageQueue.size());
            for (Message m : messageQueue) {
                snapshot.add(m);
            }
            messageQueue.clear();

            // take recovered messages from recovery buffer and queue them
            recoveryBuffer.recover(missing, messageQueue::queue);

            // queue all waiting messages
            for (Message m : snapshot) {
                messageQueue.queue(m);
            }

            // Reset to the recipient's position because polling the recovered messages again
            // advances the sequence once each. The buffer is cleared since those messages are back
            // in the queue and are re-buffered when polled.
            messageQueue.setSequence(recipientLastSequence);
            recoveryBuffer.clear();
        }
        else {
            // Loss beyond what the buffer holds, e.g. sequence 20, 5 buffered and recipient at 10
            // gives 5.
            final int outboundLoss = currentSequence - recoveryBuffer.size() - recipientLastSequence;
            LOG.warn("CLIENTS_RECONNECT_LOST_OUTBOUND_MESSAGES", outboundLoss, this);

            final MessageChannel mc = messageChannel;
            if (mc != null) {
                mc.closeOutbound(MessageChannelClosedReason.MESSAGES_LOST, this, state.getByteBufferPool());
            }
            unregister(state);
        }
    }

    /**
     * Reset the Recovery Buffer and client sequence correctly after a Message Channel becomes closed.
     */
    @MultiplexerOnly
    protected final void resetOutboundSequenceAndRecoveryBuffer() {
        recoveryBuffer.clear();
        messageQueue.setSequence(0);
    }

    @Override
    public final int getAvailableSequence() {
        // E.g. sequence 10 with 4 buffered messages gives 7.
        return messageQueue.getSequence() + 1 - recoveryBuffer.size();
    }

    /**
     * Event that closes the message channel.
     */
    private final class CloseChannelEvent implements MultiplexerEvent<MultiplexerState> {
        private final Runnable postCloseAction;

        private CloseChannelEvent(Runnable postCloseAction) {
            this.postCloseAction = postCloseAction;
        }

        @Override
        public void handleEvent(MultiplexerState state) {
            final MessageChannel mc = getMessageChannel();

            // If the channel is open, close it and unregister once it reports being closed.
            if (mc != null && mc.isOutputOpen()) {
                // Unregistering waits for the channel to report closed. It is then done in a new
                // event rather than inside the callback, and postCloseAction always runs after
                // unregister, in both branches.
                mc.setListener(new MessageChannelListener.NullMessageChannelListener() {
                    @Override
                    public void messageChannelClosed(final MessageChannel channel,
                        final MessageChannelClosedReason reason,
                        final Throwable e) {

                        enqueueEvent(newState -> {
                            unregister(newState);
                            postCloseAction.run();
                        });
                    }
                });
                mc.closeOutbound(
                    MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                    AbstractMessageQueueMultiplexerClient.this,
                    state.getByteBufferPool());
            }
            else {
                unregister(state);
                postCloseAction.run();
            }
        }
    }


    /**
     * Start shutting down the connection, closing this Multiplexer Client when it is fully closed.
     *
     * @param postCloseAction an action to run when the underlying message channel has been closed
     */
    @Override
    public final void closeMessageChannelAndUnregister(Runnable postCloseAction) {
        // Not multiplexer-only; the close is deferred to a multiplexer event.
        enqueueEvent(new CloseChannelEvent(postCloseAction));
    }

    @Override
    @MultiplexerOnly
    public final void setMessageChannel(MultiplexerState state, MessageChannel messageChannel) {
        this.messageChannel = messageChannel;

        // Messages may already be waiting when a channel arrives, so processing is queued at once.
        if (isReadyToProcess()) {
            state.queueForProcessing(this);
        }
    }

    @Override
    public final void executeInMultiplexer(MultiplexerExecutor.Task task) {
        enqueueEvent(state -> {
            task.execute(state.getByteBufferPool());
            // The task may have made the channel ready or added messages, so readiness is checked
            // again.
            if (isReadyToProcess()) {
                state.queueForProcessing(this);
            }
        });
    }

    @Override
    public final boolean delaySend(final int writeThresholdBytes) {
        final OutboundMessageQueue mq = messageQueue;
        // Sending is delayed only while fewer bytes than the threshold are queued and the queue
        // allows delay.
        return mq.bytesQueued() < writeThresholdBytes && mq.canDelaySend();
    }

    @Override
    public final String toString() {
        return "MultiplexerClient[" + getClientCallbacks() + "]";
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(final Record<SessionFields> record) {
        super.diagnosticReport(record);
        record.set(SessionFields.DESCRIPTION, clientCallbacks);
        record.set(SessionFields.MQ_SIZE, messageQueue.size());
        record.set(SessionFields.MQ_LARGEST, messageQueue.getLargestSize());
        record.set(SessionFields.MQ_SEQUENCE, messageQueue.getSequence());
        record.set(SessionFields.RECOVERY_BUFFER_SIZE, recoveryBuffer.size());
        record.set(SessionFields.MESSAGE_CHANNEL, messageChannel);
    }
}
