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
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Common base for clients that combine a multiplexer client with an {@link OutboundMessageQueue}.
 *
 * @param <T> types of multiplexer that this can be used with
 * @param <C> types of callbacks used by the client
 */
@NotThreadSafe
public abstract class AbstractMessageQueueMultiplexerClient<T extends Multiplexer, C extends MessageQueueMultiplexerClientCallbacks>
    extends BaseMultiplexerClient<T>
    implements MessageQueueMultiplexerClient, MessageQueueMultiplexerState, MessageChannelFeeder {
    /**
     * A system property to specify the timeout in ms for pushing queued messages to the network:
     * 'diffusion.outbound.push_timeout'. A negative value means the default, which is derived
     * from the output buffer size of the message channel.
     */
    public static final String NETWORK_PUSH_TIMEOUT_PROPERTY = "diffusion.outbound.push_timeout";

    /** Milliseconds to wait in-between attempts to queue a message. */
    private static final Long NETWORK_PUSH_RETRY_DELAY_MS =
        ConfigurationUtils.getLongSystemProperty("diffusion.outbound.push_retry_delay", 1);

    private static final Logger LOG = I18nLogger.getLogger(AbstractMessageQueueMultiplexerClient.class);

    /** The size of the index used by the recovery buffer. */
    private static final int RECOVERY_BUFFER_INDEX_SIZE =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.recoverybuffer.size", 8);

    /** The outbound messages queue. */
    private final OutboundMessageQueue messageQueue;

    /** The recovery buffer. */
    @MultiplexerOnly
    private final RecoveryBuffer recoveryBuffer;

    /** The callbacks for the client. */
    private final C clientCallbacks;

    /** The currently associated message channel. Can be {@code null}. */
    @MultiplexerOnly
    private MessageChannel messageChannel;

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer the client is associated with. Must not be {@code null}
     * @param messageQueue the queue for the client
     * @param recoveryBufferSize the size of the client's recovery buffer (zero for none)
     * @param clientCallbacks the callbacks for the client. Must not be {@code null}
     */
    protected AbstractMessageQueueMultiplexerClient(
        T multiplexer,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize, C clientCallbacks) {

        super(multiplexer);
        this.messageQueue = messageQueue;
        this.clientCallbacks = clientCallbacks;
        // A recovery buffer is kept only when both its size and the reconnect period are positive.
        // Otherwise the shared empty buffer is used. clientCallbacks is dereferenced here, so it
        // must not be null.
        if (recoveryBufferSize > 0 && clientCallbacks.getReconnectPeriod() > 0) {
            recoveryBuffer =
                new RecoveryBufferImpl(recoveryBufferSize, RECOVERY_BUFFER_INDEX_SIZE);
        }
        else {
            recoveryBuffer = RecoveryBuffer.EMPTY_RECOVERY_BUFFER;
        }
    }

    /**
     * @return the callbacks for the client. Will not be {@code null}
     */
    protected final C getClientCallbacks() {
        return clientCallbacks;
    }

    /**
     * @return the current message channel for the client. Can be {@code null}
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
     * @return {@code true} if the client is ready to process its queue
     */
    @MultiplexerOnly
    private boolean isReadyToProcess() {
        MessageChannel channel = messageChannel;
        // prepareToSend is called only when a channel exists and messages are available.
        return channel != null && messageQueue.hasAvailableMessages() && channel.prepareToSend();
    }

    @Override
    public final void dispatchInNonMultiplexerThread(Runnable runnable) {
        getMultiplexer().dispatchInNonMultiplexerThread(runnable);
    }


    @Override
    @MultiplexerOnly
    public final boolean process(MultiplexerState multiplexerState, long now) {
        // Taken off the processing queue, so the next queueForProcessing queues the client again.
        markProcessed();

        // The state may have changed since the client was queued, for example the channel was
        // cleared or the queue drained.
        if (!isReadyToProcess()) {
            // Was queued as ready, but not any more
            return false;
        }

        // Note that the client might not be able to send everything. It
        // will be queued when there is sufficient space.
        sendMessages(multiplexerState, now);

        // sendMessages may stop before the queue is empty. The client is queued again rather than
        // looping here, so other clients get a turn.
        if (isReadyToProcess()) {
            // Keep going
            multiplexerState.queueForProcessing(this);
        }
        return true;
    }

    @MultiplexerOnly
    protected void sendMessages(MultiplexerState multiplexerState, long now) {
        MessageChannel mc = messageChannel;
        LOG.trace("Sending messages to {}...", mc);

        mc.sendMessages(multiplexerState, this, now, this);
        // A trim is scheduled only when markTime reports true. trimRecoveryBuffer reschedules
        // itself from then on.
        if (recoveryBuffer.markTime(now)) {
            multiplexerState.trimRecoveryBufferAfter(getTrimPeriod(multiplexerState), this);
        }
    }

    private int getTrimPeriod(MultiplexerState multiplexerState) {
        // The trim period is the shorter of the reconnect period and the multiplexer's maximum
        // trim time, narrowed to int.
        return (int) Math.min(clientCallbacks.getReconnectPeriod(), multiplexerState.getMaximumRecoveryTrimTime());
    }

    @Override
    @MultiplexerOnly
    public final boolean sendMessage(MultiplexerState multiplexerState, Message message) {
        // A message for an unregistered client is dropped without closing anything.
        if (!isRegistered()) {
            // Our session is closed already.
            return false;
        }

        OutboundMessageQueue queue = getMessageQueue();
        if (!tryQueue(queue, multiplexerState, message)) {
            closeSessionOnQueueOverflow(multiplexerState, queue, message);
            return false;
        }

        multiplexerState.queueForProcessing(this);
        return true;
    }

    /**
     * Close the session as the result of a queue overflow.
     * @param multiplexerState the multiplexer state
     * @param queue the full queue
     * @param message the message that couldn't be queued
     **/
    protected final void closeSessionOnQueueOverflow(MultiplexerState multiplexerState, OutboundMessageQueue queue, Message message) {
        // The summary must be built before unregister, because doUnregister clears the queue.
        String report = queue.createSummary();
        if (LOG.isWarnEnabled()) {
            String reason = queue.describeOverflow();
            LOG.warn(
                "QUEUES_MESSAGE_QUEUE_LIMIT_REACHED",
                clientCallbacks,
                message.bodySize(),
                reason,
                report);
        }

        if (messageChannel != null) {
            messageChannel.closeOutbound(
                MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED,
                this,
                multiplexerState.getDirectByteBufferPool());
        }
        unregister(multiplexerState);
    }

    /**
     * Attempts to queue the message.
     *
     * @param queue the queue to add to
     * @param multiplexerState the multiplexer state
     * @param message the message to queue
     *
     * @return {@code true} if queued; {@code false} if the queue is full
     */
    private boolean tryQueue(
        OutboundMessageQueue queue,
        MultiplexerState multiplexerState, Message message) {

        // Any result other than ACCEPTED or QUEUE_FULL counts as not queued, and sendMessage then
        // closes the session.
        switch(queue.queue(message)) {
            case ACCEPTED:
                return true;
            case QUEUE_FULL:
                return recoverFromOverflow(multiplexerState, queue, message);
            default:
                // NOP
                break;
        }
        return false;
    }

    /**
     * Handle a queue overflow.
     *
     * @param multiplexerState the multiplexer state
     * @param queue the full outbound message queue
     * @param message the new message
     *
     * @return {@code true} if the overflow has been handled; {@code false} if not
     */
    @MultiplexerOnly
    protected boolean recoverFromOverflow(
        MultiplexerState multiplexerState,
        OutboundMessageQueue queue,
        Message message) {

        long start = multiplexerState.getLastTime();
        long deadline = start + getNetworkPushTimeout();

        long now = start;
        // The loop ends at the deadline or as soon as the channel is gone or its output is closed.
        // Between attempts, other clients are served for at most the retry delay.
        while (now < deadline) {
            MessageChannel channel = getMessageChannel();
            if (channel == null || !channel.isOutputOpen()) {
                // The client has gone away, and we can't send any data
                return false;
            }
            if (recoverQueueSpaceBySendingData(multiplexerState, queue, message, channel, now)) {
                return true;
            }

            // Process other clients then try to recover again.
            now = processOtherClients(
                multiplexerState,
                now,
                Math.min(deadline, now + NETWORK_PUSH_RETRY_DELAY_MS));
        }

        return false;
    }

    /**
     * Let other clients have a go for as long as we are allowed.
     *
     * @param multiplexerState the multiplexer state
     * @param start the time this started
     * @param end the time other clients should be prevented from having time in
     *
     * @return the new time in milliseconds
     */
    private static long processOtherClients(
        MultiplexerState multiplexerState, long start, long end) {
        long now = start;
        // Other clients keep getting processed while processClient's result is less than the time
        // left before end.
        while (multiplexerState.processClient() < end - now) {
            now = multiplexerState.getLastTime();
        }

        now = multiplexerState.getLastTime();
        // If end has already passed, the park time is not positive and parkNanos returns at once.
        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(end - now));

        return SystemTime.currentTimeMillis();
    }

    /**
     * @return the timeout in milliseconds for pushing queued messages to the network
     */
    protected int getNetworkPushTimeout() {
        // Only a negative value falls through to the derived default. An override of zero is used
        // as it stands, so an overflow gets no retry.
        int overridden = ConfigurationUtils.getIntegerSystemProperty(NETWORK_PUSH_TIMEOUT_PROPERTY, -1);
        if (overridden >= 0) {
            // Override from configuration
            return overridden;
        }

        // With no override, the timeout is the output buffer size divided by 128, and at least 1
        // ms. A 65536-byte buffer gives 512 ms; a 100-byte buffer gives 1 ms.
        MessageChannel channel = getMessageChannel();
        if (channel == null) {
            // The client has gone away.
            return 0;
        }
        // The default is derived from the preferred output buffer size.
        return Math.max(1, channel.getOutputBufferSize() >> 7);
    }

    /**
     * Try to clear some queue space by committing data to the network.
     *
     * @param multiplexerState the multiplexer state
     * @param queue the queue for this message
     * @param message the message to queue
     * @param channel the associated message channel
     * @param now the current time
     *
     * @return {@code true} if the caller need not do anything
     */
    private boolean recoverQueueSpaceBySendingData(
        MultiplexerState multiplexerState,
        OutboundMessageQueue queue,
        Message message,
        MessageChannel channel,
        long now) {

        try {
            // If the channel cannot take more data, a non-blocking flush is tried first. If that
            // writes nothing, no space can be freed in this round.
            if (!channel.prepareToSend()) {
                if (!channel.nonBlockingFlush(multiplexerState.getDirectByteBufferPool())) {
                    return false; // no data was written to the output
                }
            }

            sendMessages(multiplexerState, now);

            // Sending counts as recovery only if the queue now has room for the new message.
            return queue.hasCapacityFor(message);
        }
        catch (IOException e) {
            // A failed flush counts as no progress. The caller keeps retrying until the deadline.
            LOG.trace("nonBlockingFlush failed", e);
            return false;
        }
    }

    @Override
    @MultiplexerOnly
    protected void doUnregister(MultiplexerState multiplexerState) {
        // With the channel cleared, isReadyToProcess is false, so any pending process call returns
        // without sending.
        messageChannel = null;
        messageQueue.clear();
        recoveryBuffer.clear();
    }

    @Override
    @MultiplexerOnly
    public final Message peekMessage() {
        return getMessageQueue().peek();
    }

    @Override
    @MultiplexerOnly
    public final Message pollMessage() {
        Message removed = messageQueue.poll();
        // Every message handed to the channel is kept for recovery and advances the sequence by
        // one. The sequence therefore counts messages sent, not messages queued.
        recoveryBuffer.put(removed);
        messageQueue.addToSequence(1);
        return removed;
    }

    @Override
    @MultiplexerOnly
    public final void trimRecoveryBuffer(MultiplexerState state, long now) {
        MessageChannel channel = messageChannel;
        if (channel == null || !channel.isOutputOpen()) {
            // We've already been closed or destroyed so ignore timer.
            return;
        }
        int trimPeriod = getTrimPeriod(state);
        if (recoveryBuffer.flush(now - trimPeriod)) {
            state.trimRecoveryBufferAfter(trimPeriod, this);
        }
    }

    @MultiplexerOnly
    protected final void recoverMessages(MultiplexerState multiplexerState, int recipientLastSequence) {
        int currentSequence = messageQueue.getSequence();
        // missing is the number of messages the recipient has not seen. It is recoverable only if
        // the recovery buffer still holds that many.
        int missing = currentSequence - recipientLastSequence;
        if (recoveryBuffer.canRecover(missing)) {
            // This will recover messages from the recovery buffer, and we
            // need to put back current messages that are queued.
            List<Message> snapshot = new ArrayList<Message>(messageQueue.size());
            for (Message m : messageQueue) {
                snapshot.add(m);
            }
            messageQueue.clear();
            // The buffer gives the newest message first: each goes ahead of the one after it
            final LinkedList<Message> recovered = new LinkedList<>();
            recoveryBuffer.recover(missing, recovered::addFirst);
            recovered.forEach(messageQueue::queue);
            for (Message m : snapshot) {
                messageQueue.queue(m);
            }
            messageQueue.setSequence(recipientLastSequence);
            // The recovered messages are queued again, so the buffer is emptied. Each message is
            // put back into the buffer when it is polled again.
            recoveryBuffer.clear();
        }
        else {
            // The count excludes what the recovery buffer still holds. For example, sequence 100,
            // buffer size 10 and recipient at 80 give 10 lost messages.
            int outboundLoss = currentSequence - recoveryBuffer.size() - recipientLastSequence;
            LOG.warn(
                "CLIENTS_RECONNECT_LOST_OUTBOUND_MESSAGES",
                outboundLoss,
                this);

            MessageChannel mc = messageChannel;
            if (mc != null) {
                mc.closeOutbound(
                    MessageChannelClosedReason.MESSAGES_LOST,
                    this,
                    multiplexerState.getDirectByteBufferPool());
            }
            unregister(multiplexerState);
        }
    }

    @MultiplexerOnly
    protected final void resetOutboundSequenceAndRecoveryBuffer() {
        recoveryBuffer.clear();
        // The recovery buffer is cleared before the sequence restarts at zero. This keeps
        // getAvailableSequence at 1.
        messageQueue.setSequence(0);
    }

    @Override
    public final int getAvailableSequence() {
        // This is the oldest sequence the client can still recover. For example, sequence 50 with
        // 8 buffered messages gives 43.
        return messageQueue.getSequence() + 1 - recoveryBuffer.size();
    }

    /**
     * An event to shutdown the message channel prior to removal.
     */
    private final class CloseChannelEvent implements MultiplexerEvent<MultiplexerState> {
        private final Runnable postCloseAction;
        @MultiplexerOnly
        private boolean unregistered;

        private CloseChannelEvent(Runnable postCloseAction) {
            this.postCloseAction = postCloseAction;
        }

        @Override
        public void handleEvent(final MultiplexerState state) {
            final MessageChannel mc = getMessageChannel();
            if (mc != null && mc.isOutputOpen()) {
                // The listener is replaced so that unregister and postCloseAction wait until the
                // channel reports it is closed. They then run as a multiplexer event.
                mc.setListener(new MessageChannelListener.NullMessageChannelListener() {
                    @Override
                    public void messageChannelClosed(
                        MessageChannel channel,
                        MessageChannelClosedReason reason,
                        Throwable cause) {

                        // Remove the client after the message channel is closed..
                        enqueueEvent(CloseChannelEvent.this::unregisterOnce);
                    }
                });
            }
            // Checked again: another thread may have closed the channel since the check above and
            // told the listener that was replaced.
            if (mc != null && mc.isOutputOpen()) {
                // Close our end of the connection.
                mc.closeOutbound(
                    MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                    AbstractMessageQueueMultiplexerClient.this,
                    state.getDirectByteBufferPool());
            }
            else {
                // If the message channel is already closed, then we can move directly to
                // unregistering the client.
                unregisterOnce(state);
            }
        }

        @MultiplexerOnly
        private void unregisterOnce(MultiplexerState state) {
            // Once only: a close between the two checks may also have told the new listener.
            if (!unregistered) {
                unregistered = true;
                unregister(state);
                // postCloseAction runs after unregister on both paths.
                postCloseAction.run();
            }
        }
    }

    @Override
    public void closeMessageChannelAndUnregister(Runnable postCloseAction) {
        enqueueEvent(new CloseChannelEvent(postCloseAction));
    }

    @Override
    @MultiplexerOnly
    public final void setMessageChannel(MultiplexerState state, MessageChannel newChannel) {
        messageChannel = newChannel;
        // A null channel never queues processing. A new channel queues it only if messages are
        // already waiting.
        if (isReadyToProcess()) {
            // To allow the client to send anything it might have queued
            state.queueForProcessing(this);
        }
    }

    @Override
    public final void executeInMultiplexer(final MultiplexerExecutor.Task task) {
        enqueueEvent(state -> {
            task.execute(state.getDirectByteBufferPool());
            // The task may have queued messages, so the client is queued for processing if there
            // is now something to send.
            if (isReadyToProcess()) {
                state.queueForProcessing(this);
            }
        });
    }

    @Override
    public boolean delaySend(int writeThresholdBytes) {
        OutboundMessageQueue mq = messageQueue;
        // Sending is delayed only while queued bytes stay under the threshold and the queue allows
        // delay.
        return mq.bytesQueued() < writeThresholdBytes && mq.canDelaySend();
    }

    @Override
    public final String toString() {
        return "MultiplexerClient[" + getClientCallbacks() + "]";
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        super.diagnosticReport(record);
        record.set(SessionFields.DESCRIPTION, clientCallbacks);
        record.set(SessionFields.MQ_SIZE, messageQueue.size());
        record.set(SessionFields.MQ_LARGEST, messageQueue.getLargestSize());
        record.set(SessionFields.MQ_SEQUENCE, messageQueue.getSequence());
        record.set(SessionFields.RECOVERY_BUFFER_SIZE, recoveryBuffer.size());
        record.set(SessionFields.MESSAGE_CHANNEL, messageChannel);
    }
}
