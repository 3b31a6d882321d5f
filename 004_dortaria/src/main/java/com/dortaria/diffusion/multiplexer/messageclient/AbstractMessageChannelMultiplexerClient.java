package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueueNumbers;
import com.dortaria.diffusion.messagequeue.RecoveryBuffer;
import com.dortaria.diffusion.messagequeue.RecoveryBufferImpl;
import com.dortaria.diffusion.multiplexer.AbstractMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.BaseMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerCallerPriority;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.function.Consumer;

import java.util.concurrent.Executor;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Base implementation of connector server classes.
 *
 */
@NotThreadSafe
public abstract class AbstractMessageChannelMultiplexerClient<
    T extends Multiplexer, C extends MessageChannelMultiplexerClientCallbacks>
    extends BaseMultiplexerClient<T>
    implements MessageChannelMultiplexerClient, MessageChannelMultiplexerState, MessageChannelFeeder, Executor {

    private static final Logger LOG = I18nLogger.getLogger(AbstractMessageChannelMultiplexerClient.class);

    /**
     *  The default index size of the recovery buffer.
     */
    private static final int RECOVERY_BUFFER_INDEX_SIZE =
        Integer.getInteger("diffusion.recoverybuffer.size", 8);

    /** The queue of messages to be sent. */
    private final OutboundMessageQueue messageQueue;

    /** The manager-specific callbacks. */
    private final C clientCallbacks;

    /*
     * The buffer of recently sent messages for session recovery.
     */
    @MultiplexerOnly
    private final RecoveryBuffer recoveryBuffer;

    /*
     * The current message channel. May be null if no channel is set.
     */
    @MultiplexerOnly
    private MessageChannel messageChannel;

    /**
     * Creates a multiplexer client.
     *
     * @param multiplexer the multiplexer
     * @param messageQueue the message queue
     * @param recoveryBufferSize the number of message to recovery if buffering
     *     for session recovery, must be zero if not applicable to this client
     * @param clientCallbacks the callbacks for this client
     */
    protected AbstractMessageChannelMultiplexerClient(
        T multiplexer,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize,
        C clientCallbacks) {

        super(multiplexer);

        this.messageQueue = messageQueue;
        this.clientCallbacks = clientCallbacks;
        // A real recovery buffer exists only when both the reconnect period and the requested size
        // are positive; otherwise the shared empty buffer is used.
        if (this.clientCallbacks.getReconnectPeriod() > 0 && recoveryBufferSize > 0) {
            recoveryBuffer = new RecoveryBufferImpl(recoveryBufferSize, RECOVERY_BUFFER_INDEX_SIZE);
        }
        else {
            recoveryBuffer = RecoveryBuffer.EMPTY_RECOVERY_BUFFER;
        }
    }

    /**
     * @return the clientCallbacks
     */
    protected final C getClientCallbacks() {
        return clientCallbacks;
    }

    /**
     * @return the current message channel, may be null
     */
    @MultiplexerOnly
    protected final MessageChannel getMessageChannel() {
        return messageChannel;
    }

    @Override
    public final OutboundMessageQueueNumbers getMessageQueueNumbers() {
        return messageQueue;
    }

    @Override
    @MultiplexerOnly
    public final OutboundMessageQueue getMessageQueue() {
        return messageQueue;
    }

    @MultiplexerOnly
    private boolean isReadyToProcess() {
        return isReadyToSend() && messageQueue.hasAvailableMessages();
    }

    /**
     * @return true if ready to send
     */
    @MultiplexerOnly
    private boolean isReadyToSend() {
        MessageChannel channel = messageChannel;
        return channel != null && channel.isReadyToSend();
    }

    //------------------------------------------------------------- Multiplexer

    @Override
    @MultiplexerOnly
    public final boolean process(MultiplexerState multiplexerState, long now) {
        // Not ready means no channel, a channel not ready to send, or no available messages.
        if (!isReadyToProcess()) {
            /* not ready - e.g there is no channel */
            return false;
        }

        sendMessages(multiplexerState, now);

        // Messages may remain after one send pass, so the client requeues itself for a later pass.
        if (isReadyToProcess()) {
            multiplexerState.queueForProcessing(this);
        }

        return true;
    }

    @MultiplexerOnly
    private void sendMessages(MultiplexerState multiplexerState, long now) {
        LOG.trace("Sending messages...");
        messageChannel.sendMessages(this, now, this, multiplexerState.getDirectByteBufferPool());
        if (recoveryBuffer.markTime(now)) {
            /* the recovery buffer is no longer empty, so start periodically trimming it */
            multiplexerState.trimRecoveryBufferAfter(getTrimPeriod(multiplexerState), this);
        }
    }

    private int getTrimPeriod(MultiplexerState multiplexerState) {
        // Never above the int maximum trim time, so the cast cannot overflow upward; e.g.
        // reconnect 60000 ms against 300000 ms gives 60000.
        return (int) Math.min(clientCallbacks.getReconnectPeriod(), multiplexerState.getMaximumRecoveryTrimTime());
    }

    @Override
    @MultiplexerOnly
    public final boolean sendMessage(MultiplexerState multiplexerState, InternalMessage message, MessagePriority priority) {
        // Unregistered clients accept no messages.
        if (!isRegistered()) {
            return false;
        }

        OutboundMessageQueue queue = getMessageQueue();

        // A full queue is drained first when the channel can take messages, so a ready client
        // overflows only if sending frees no room.
        if (isReadyToSend() && queue.isFull()) {
            sendMessages(multiplexerState, SystemTime.currentTimeMillis());
        }

        if (queue.queue(message, priority) == OutboundMessageQueue.QueueResult.QUEUE_FULL) {
            // Summary is taken before unregistering, since doUnregister clears the queue it
            // describes.
            final String report = queue.createSummary();
            if (messageChannel != null) {
                messageChannel.close(MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED, null);
            }
            unregister(multiplexerState);

            // The overflow callback must run off the multiplexer thread, as the callbacks
            // interface requires.
            dispatchInNonMultiplexerThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getClientCallbacks().onQueueOverflow(report);
                    }
                });
            return false;
        }

        multiplexerState.queueForProcessing(this);
        return true;
    }

    @Override
    @MultiplexerOnly
    protected void doUnregister(MultiplexerState multiplexerState) {
        messageChannel = null;
        messageQueue.clear();
        recoveryBuffer.clear();
    }

    /////////////////////////////////////////////////////////// MessageFeeder

    @Override
    @MultiplexerOnly
    public final InternalMessage peekMessage() {
        return getMessageQueue().peek();
    }

    @Override
    @MultiplexerOnly
    public final InternalMessage pollMessage() {
        InternalMessage removed = messageQueue.poll();
        // A refused message has already been polled. It is dropped without entering the recovery
        // buffer or advancing the sequence.
        if (!prepareToWrite(removed)) {
            return null;
        }

        recoveryBuffer.put(removed);
        // The sequence advances by one per written message, matching one recovery buffer entry per
        // message.
        messageQueue.addToSequence(1);
        return removed;
    }

    ///////////////////////////////////////////////////////// RecipientMultiplexerState

    @Override
    @MultiplexerOnly
    public final void trimRecoveryBuffer(MultiplexerState state, long now) {
        MessageChannel channel = messageChannel;
        // Trimming and rescheduling stop while there is no open channel, so buffered messages stay
        // available for recovery.
        if (channel != null && channel.isOpen()) {
            // trim the recovery buffer
            int trimPeriod = getTrimPeriod(state);
            // Cutoff is now minus the trim period, e.g. now 100000 and period 60000 give 40000.
            if (recoveryBuffer.flush(now - trimPeriod)) {
                // if the recovery buffer isn't empty, schedule trim again after the trim period
                state.trimRecoveryBufferAfter(trimPeriod, this);
            }
        }
    }

    /**
     * Attempts to recover the messages the recipient has not seen.
     *
     * If the recovery buffer holds the missing messages, they are requeued,
     * the recovery buffer is cleared and the sequence of the output queue is
     * set to the given sequence. Otherwise, the client is unregistered and the
     * callbacks are notified of the number of lost messages.
     *
     * @param multiplexerState the multiplexer state
     * @param recipientLastSequence the sequence that the client has last seen
     */
    @MultiplexerOnly
    protected final void recoverMessages(MultiplexerState multiplexerState, final int recipientLastSequence) {
        final int currentSequence = messageQueue.getSequence();
        // The recipient missed currentSequence - recipientLastSequence messages, e.g. 20 - 17 = 3
        // are requeued.
        if (recoveryBuffer.recover(
            currentSequence - recipientLastSequence,
            new Consumer<InternalMessage>() {
                @Override
                public void accept(InternalMessage next) {
                    messageQueue.requeue(next);
                }
            })) {
            recoveryBuffer.clear();
            // Requeued messages are renumbered from the recipient's last sequence; pollMessage
            // adds one per message, so 3 resent messages bring 17 back to 20.
            messageQueue.setSequence(recipientLastSequence);
        }
        else {
            /*
             * How many lost messages we know about due to a failed recovery.
             *
             * The number of messages in the recovery buffer has been subtracted
             * to give a more intuitive result. e.g. current = 20, recipient = 10,
             * recovery buffer is 5 => 5 lost.
             */
            final int outboundLoss = currentSequence - recoveryBuffer.size() - recipientLastSequence;

            // The client is unregistered before the failure is reported to the callbacks.
            unregister(multiplexerState);

            dispatchInNonMultiplexerThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getClientCallbacks().onRecoveryFailed(outboundLoss);
                    }
                });
        }
    }

    @MultiplexerOnly
    protected final void resetOutboundSequenceAndRecoveryBuffer() {
        recoveryBuffer.clear();
        messageQueue.setSequence(0);
    }

    //------------------------------------------------------- MultiplexerClient

    /**
     * Returns the first sequence still available within the recovery buffer.
     *
     * The current sequence number plus one is taken and then set back by the
     * current number of messages in the recovery buffer.
     *
     * @return the first available sequence
     */
    @Override
    public final int getAvailableSequence() {
        // E.g. sequence 20 with 5 buffered messages gives 20 + 1 - 5 = 16.
        return getMessageQueue().getSequence() + 1 - recoveryBuffer.size();
    }

    /**
     * Hook to allow subclasses to adjust or cancel sending messages.
     *
     * @param message the message about to be written
     * @return true to allow writing the message, false to prevent writing
     */
    @MultiplexerOnly
    protected boolean prepareToWrite(InternalMessage message) {
        return true;
    }

    @Override
    @MultiplexerOnly
    public final void setMessageChannel(MultiplexerState state, MessageChannel newChannel) {
        // A new channel may be ready with messages already queued, so processing is requested at
        // once; a null channel never is.
        messageChannel = newChannel;
        if (isReadyToProcess()) {
            state.queueForProcessing(this);
        }
    }

    @Override
    public final void execute(final Runnable command) {
        enqueueEvent(
            new AbstractMultiplexerEvent<MultiplexerState>() {
                @Override
                public void handleEvent(MultiplexerState state) {
                    command.run();
                    // The command may have queued messages or changed the channel, so readiness is
                    // checked after it runs.
                    if (isReadyToProcess()) {
                        state.queueForProcessing(AbstractMessageChannelMultiplexerClient.this);
                    }
                }
            });
    }

    @Override
    public final void dispatchInNonMultiplexerThread(final Runnable runnable) {
        Multiplexer muxer = getMultiplexer();

        muxer.dispatchInNonMultiplexerThread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // HIGH applies only while the runnable runs; the finally resets to
                        // STANDARD, not to any earlier value, even if it throws.
                        MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.HIGH);
                        runnable.run();
                    }
                    finally {
                        MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.STANDARD);
                    }
                }
            });
    }

    @Override
    public boolean delaySend(int writeThresholdBytes) {
        OutboundMessageQueue mq = messageQueue;
        // Delay only small queues holding no non-topic messages; a threshold of 0 never delays,
        // since no byte count is below zero.
        return mq.bytesQueued() < writeThresholdBytes && mq.nonTopicMessageCount() == 0;
    }

    @Override
    public final String toString() {
        return "MultiplexerClient[" + getClientCallbacks() + "]";
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        super.diagnosticReport(record);

        record.set(
            SessionFields.DESCRIPTION,
            clientCallbacks);

        record.set(
            SessionFields.MQ_SIZE,
            messageQueue.size());

        record.set(
            SessionFields.MQ_LARGEST,
            messageQueue.getLargestSize());

        record.set(
            SessionFields.MQ_SEQUENCE,
            messageQueue.getSequence());

        record.set(
            SessionFields.RECOVERY_BUFFER_SIZE,
            recoveryBuffer.size());

        record.set(
            SessionFields.MESSAGE_CHANNEL,
            messageChannel);
    }
}
