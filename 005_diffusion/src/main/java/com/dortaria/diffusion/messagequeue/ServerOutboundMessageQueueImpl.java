package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.sum.LongAccumulator;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Extends the {@link OutboundMessageQueueImpl} providing additional Diffusion-specific
 * functionality:-
 * <p>
 * 1. Notification of high- and low-thresholds.<br>
 * 2. Extended queue control<br>
 * 3. Acceptance criteria for Diffusion-specific messages<br>
 */
public final class ServerOutboundMessageQueueImpl extends OutboundMessageQueueImpl implements ServerOutboundMessageQueue {

    /**
     * {@link SessionClassStatistics.MultiplexerSessionClassStatistics}.
     */
    private final SessionClassStatistics.MultiplexerSessionClassStatistics sessionClassStatistics;

    /**
     * Call backs to application specific behavior. NEVER NULL.
     */
    private final ServerOutboundMessageQueueFactory.Callbacks callbacks;

    // ------------------------------------------------------
    // multiplexer-cached state
    // ------------------------------------------------------

    /**
     * Set when in the extended queue mode.
     */
    @MultiplexerOnly
    private boolean isInExtendedMode = false;

    /**
     * Set to a non-zero value if the queue has previously been extended. This represents the size at which
     * the queue should revert to its original limit.
     */
    @MultiplexerOnly
    private int extendedLowerLimit = 0;

    /**
     * Set during extension, representing the previous maximum.
     */
    @MultiplexerOnly
    private int extendedPreviousMaximum = 0;

    /**
     * A counter of the number of non-topic messages currently in the queue. This starts at zero and increases
     * and decreases with {@link #queueIsLarger queueIsLarger}/{@link #queueIsSmaller queueIsSmaller} calls.
     */
    @MultiplexerOnly
    private int nonTopicMessages;

    /**
     * Control of upper-threshold.
     */
    @MultiplexerOnly
    private boolean upperThresholdBreached = false;

    /**
     * Constructor.
     *
     * @param configuration the configuration. NEVER NULL.
     * @param messageQueue the message queue. NEVER NULL.
     * @param callbacks to app-specific functionality. NEVER NULL.
     * @param sessionClassStatistics the {@link SessionClassStatistics.MultiplexerSessionClassStatistics} to be
     *            maintained. NEVER NULL.
     */
    public ServerOutboundMessageQueueImpl(
        OutboundQueueConfiguration configuration,
        PartitionedQueue<Message> messageQueue,
        ServerOutboundMessageQueueFactory.Callbacks callbacks,
        SessionClassStatistics.MultiplexerSessionClassStatistics sessionClassStatistics) {

        super(configuration, messageQueue);

        this.callbacks = callbacks;
        this.sessionClassStatistics = sessionClassStatistics;
    }

    @Override
    public void extend(int newMaximum) {
        // extendedLowerLimit stays above zero after contract until the size falls below it. Until
        // then, a further extend does nothing.
        if (isInExtendedMode || extendedLowerLimit > 0) {
            // if the queue has previously been extended once, then don't extend again
            return;
        }

        final OutboundQueueConfiguration currentConfiguration = getConfiguration();
        final int currentMaximum = currentConfiguration.getMaximumQueueSize();

        if (newMaximum <= currentMaximum) {
            return;
        }

        // Sets the size below which the extension is reverted. Example: maximum 1000 with no upper
        // threshold (-1) gives 1000 * 80 / 100 = 800.
        final int upperThreshold = currentConfiguration.getMessagesUpperThreshold();
        if (upperThreshold != -1) {
            // lower limit is the user-defined upper threshold
            extendedLowerLimit = upperThreshold;
        } else {
            // lower limit is 80% of the current maximum
            extendedLowerLimit = currentMaximum * 80 / 100;
        }

        reconfigure(currentConfiguration.withMaximumQueueSize(newMaximum));
        // Kept so that maybeDropExtension can restore the original bound.
        extendedPreviousMaximum = currentMaximum;
        isInExtendedMode = true;
    }

    @Override
    public void contract() {
        // Only clears the flag. The larger maximum stays until the size drops below
        // extendedLowerLimit.
        isInExtendedMode = false;
    }

    @Override
    protected void queueIsSmaller(int newSize, Message message, int messageSize) {
        super.queueIsSmaller(newSize, message, messageSize);
        sessionClassStatistics.subtractMessageBytes(messageSize);
        nonTopicMessages -= nonTopicMessageCount(message);

        maybeDropExtension(newSize);

        // Hysteresis: once the upper threshold is breached, the flag stays set until the size
        // falls to the lower threshold. notifyLowerThreshold is passed the threshold, not the
        // size. With no lower threshold, the flag resets silently at the upper threshold.
        if (upperThresholdBreached) {
            final OutboundQueueConfiguration c = getConfiguration();
            final int l = c.getMessagesLowerThreshold();
            if (l > -1) {
                if (newSize <= l) {
                    upperThresholdBreached = false;
                    callbacks.notifyLowerThreshold(l);
                }
            } else if (newSize <= c.getMessagesUpperThreshold()) {
                upperThresholdBreached = false;
            }
        }
    }

    /**
     * If the queue has been extended and since contracted, and {@code newSize < extendedLowerLimit}, revert
     * the extended queue state.
     * @param newSize int
     */
    private void maybeDropExtension(int newSize) {
        // Reverts only after contract and once the size is strictly below the limit.
        if (extendedLowerLimit > 0 && !isInExtendedMode && newSize < extendedLowerLimit) {
            reconfigure(getConfiguration().withMaximumQueueSize(extendedPreviousMaximum));
            extendedLowerLimit = 0;
            extendedPreviousMaximum = 0;
        }
    }

    @Override
    public int removeMessagesForTopic(int topicId) {
        final LongAccumulator messages = new LongAccumulator();
        final LongAccumulator bytes = new LongAccumulator();

        // Counts each removed message and sums its body size.
        getPartitionedQueue().removePartition(topicId, message -> {
            messages.add(1);
            bytes.add(message.bodySize());
        });

        final int newSize = lpQueueSize() - messages.getIntValue();
        final long removedBytes = bytes.getValue();
        setSize(newSize, -removedBytes);
        // Keeps the shared session-class totals in step with the bytes just removed.
        sessionClassStatistics.subtractMessageBytes(removedBytes);

        maybeDropExtension(newSize);

        return messages.getIntValue();
    }

    @Override
    public PartitionedQueue<Message> getPartitionedQueue() {
        return (PartitionedQueue<Message>) getMessageQueue();
    }

    @Override
    public boolean hasCapacityForBytes(OutboundQueueConfiguration configuration, long deltaBytes) {
        // Both limits must hold. The second is the connector-wide total across all sessions
        // sharing this statistics shard.
        return super.hasCapacityForBytes(configuration, deltaBytes)
            && sessionClassStatistics.messageBytesQueued() + deltaBytes <= getConfiguration().getMaximumConnectorBytes();
    }

    @Override
    public void clear() {
        // Done before super.clear so that the bytes still counted are taken off the shared totals.
        sessionClassStatistics.subtractMessageBytes(bytesQueued());
        nonTopicMessages = 0;
        super.clear();
    }

    @Override
    protected void queueIsLarger(int newQueueSize, Message message, int messageSize) {
        super.queueIsLarger(newQueueSize, message, messageSize);
        notifyUpperThreshold(getConfiguration(), newQueueSize);
        sessionClassStatistics.addMessageBytes(messageSize);
        nonTopicMessages += nonTopicMessageCount(message);
    }

    @Override
    public QueueResult updateStatistics(long topicBytesDelta, int topicMessagesDelta) {
        final OutboundQueueConfiguration c = getConfiguration();
        // Sizes and bytes are applied even when QUEUE_FULL is returned. Example: maximum 100, size
        // 98, delta 5 gives 103, so QUEUE_FULL is returned and the size still becomes 103.
        final int newSize = lpQueueSize() + topicMessagesDelta;
        final OutboundMessageQueue.QueueResult result =
                newSize > c.getMaximumQueueSize() || !hasCapacityForBytes(c, topicBytesDelta)
                    ? OutboundMessageQueue.QueueResult.QUEUE_FULL
                    : OutboundMessageQueue.QueueResult.ACCEPTED;

        sessionClassStatistics.addMessageBytes(topicBytesDelta);
        setSize(newSize, topicBytesDelta);
        notifyUpperThreshold(c, newSize);

        return result;
    }

    @Override
    public String describeOverflow() {
        final long connBytes = sessionClassStatistics.messageBytesQueued();
        final long maxConnBytes = getConfiguration().getMaximumConnectorBytes();
        // The connector-wide byte limit is reported ahead of the queue's own reasons.
        if (connBytes >= maxConnBytes) {
            return "connector byte";
        }
        return super.describeOverflow();
    }

    @Override
    public String createSummary() {
        final StringBuilder sb = new StringBuilder(240);
        sb
            .append(super.createSummary())
            .append(" connectorBytes=")
            .append(sessionClassStatistics.messageBytesQueued())
            .append(" maxConnectorBytes=")
            .append(getConfiguration().getMaximumConnectorBytes());
        return sb.toString();
    }

    @Override
    public boolean canDelaySend() {
        // Sending may be delayed only while every queued message is a topic message.
        return nonTopicMessages == 0;
    }

    @Override
    public String toString() {
        return super.toString() + " " + callbacks.getOwner();
    }

    private void notifyUpperThreshold(OutboundQueueConfiguration c, int newSize) {
        final int u = c.getMessagesUpperThreshold();
        // Fires once per breach. A threshold of 0 or -1 never fires.
        if (u > 0 && newSize >= u && !upperThresholdBreached) {
            upperThresholdBreached = true;
            callbacks.notifyUpperThreshold(newSize);
        }
    }

    private static int nonTopicMessageCount(Message message) {
        // Anything that is not a TopicMessage counts toward nonTopicMessages.
        return message instanceof TopicMessage ? 0 : 1;
    }
}
