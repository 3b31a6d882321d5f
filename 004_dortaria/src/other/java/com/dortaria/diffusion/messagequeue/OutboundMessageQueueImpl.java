package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.queues.throttling.InternalThrottler;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link OutboundMessageQueue} which can be configured to either conflate or not, and
 * to have thresholds which hysteresis is applied to.
 */
@NotThreadSafe
public final class OutboundMessageQueueImpl implements OutboundMessageQueue {

    private static final Logger LOG = I18nLogger.getLogger(OutboundMessageQueueImpl.class);

    /**
     * Captured once at class load, so trace output appears only if tracing was enabled when the
     * class loaded, even if the level is raised later.
     */
    private static final boolean IS_TRACE_LOGGING = LOG.isTraceEnabled();

    private final MessageQueue<InternalMessage> theQueue;
    private final OutboundMessageQueueFactory.Callbacks callbacks;

    /** Track whether watermark has been breached. */
    @MultiplexerOnly
    private boolean theUpperThresholdBreached = false;

    // Configuration when queues extended for recovery
    /** Whether this queue is currently in extended mode. */
    @MultiplexerOnly
    private boolean thisIsInExtendedMode = false;
    /** When size falls below this number the queue is contracted. */
    @MultiplexerOnly
    private int theExtendedLowerLimit = 0;
    /** Maximum size before expansion. */
    @MultiplexerOnly
    private int theExtendedPreviousMaximum = 0;

    /** Optional filters for topic messages. */
    private MessageFilters theQueueMessageFilters = null;

    private @MultiplexerOnly OutboundQueueConfiguration configuration;

    /** Count of messages removed from the queue by conflation logic. */
    private volatile long conflationCount;
    /**
     * Both increments and resets go through compare-and-set, so a reset never loses an increment
     * made between its read and its write.
     */
    private static final AtomicLongFieldUpdater<OutboundMessageQueueImpl> CONFLATION_COUNT_UPDATER =
        AtomicLongFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "conflationCount");

    /** Current queue size. */
    private volatile int currentQueueSize;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl> CURRENT_QUEUE_SIZE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "currentQueueSize");

    /** The largest size the queue has ever reached. */
    private volatile int largestQueueSize = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl> LARGEST_QUEUE_SIZE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "largestQueueSize");

    /** The message sequence number for the next message. */
    private volatile int sequence = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl> SEQUENCE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "sequence");

    /** Cache maximum queue size for access from other threads. */
    private volatile int maximumQueueSize = 0;

    @MultiplexerOnly
    private long bytesQueued;

    @MultiplexerOnly
    private int nonTopicMessageCount;

    /**
     * Constructor.
     *
     * @param configuration - the configuration for the queue.
     * @param messageQueue  - the underlying message queue implementation
     * @param callbacks     - the callbacks
     */
    public OutboundMessageQueueImpl(
        OutboundQueueConfiguration configuration,
        MessageQueue<InternalMessage> messageQueue, OutboundMessageQueueFactory.Callbacks callbacks) {
        this.callbacks = callbacks;
        theQueue = messageQueue;
        reconfigure(configuration);
    }

    @Override
    public long getConflationCount(boolean reset) {
        // The loop returns exactly the value it replaced with zero, so each conflation is counted
        // in exactly one reset result.
        if (reset) {
            long current;
            do {
                current = conflationCount;
            } while (!casConflationCount(current, 0));
            return current;
        }

        return conflationCount;
    }

    @Override
    public int size() {
        return currentQueueSize;
    }

    @Override
    public int getLargestSize() {
        return largestQueueSize;
    }

    @Override
    public int getMaximumSize() {
        return maximumQueueSize;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    @Override
    public void setSequence(int s) {
        // An ordered write: other threads see the new value eventually, and the only writer never
        // needs a stronger fence.
        SEQUENCE_UPDATER.lazySet(this, s);
    }

    @Override
    public void addToSequence(int numberOfMessages) {
        // This read-modify-write is not atomic. It stays correct only while a single thread
        // updates the sequence.
        setSequence(sequence + numberOfMessages);
    }

    @Override
    public InternalThrottler getThrottler() {
        return configuration.getThrottler();
    }

    @Override
    public void reconfigure(final OutboundQueueConfiguration newConfiguration) {
        configuration = newConfiguration;
        // Cached in a volatile field so getMaximumSize can be read from other threads without
        // reading the configuration reference.
        maximumQueueSize = newConfiguration.getMaximumQueueSize();
    }

    OutboundQueueConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public int removeMessagesForTopic(String topicPath) {
        Pair<Integer, Long> removeMessagesForTopic = theQueue.removeMessagesForTopic(topicPath);
        int count = removeMessagesForTopic.getFirst();
        long bytes = removeMessagesForTopic.getSecond();
        queueIsSmaller(count, bytes);
        return count;
    }

    @Override
    public void extend(final int newMaximum) {
        // Extension happens only once per cycle. After contract() the lower limit stays above zero
        // until the size falls below it, so a second extend is ignored until then.
        if (!thisIsInExtendedMode && theExtendedLowerLimit <= 0) {
            OutboundQueueConfiguration currentConfiguration = configuration;
            final int currentMaximum = currentConfiguration.getMaximumQueueSize();
            if (newMaximum > currentMaximum) {
                int upperThreshold = currentConfiguration.getMessagesUpperThreshold();
                if (upperThreshold != -1) {
                    // The upper threshold, counted in messages, becomes the size below which the
                    // old maximum is restored.
                    theExtendedLowerLimit = upperThreshold;
                } else {
                    // With no upper threshold, restore below 80% of the old maximum; for example a
                    // maximum of 1000 contracts below 800.
                    theExtendedLowerLimit = currentMaximum * 80 / 100;
                }
                reconfigure(currentConfiguration.withMaximumQueueSize(newMaximum));
                // Kept so queueIsSmaller can restore the old maximum on contraction.
                theExtendedPreviousMaximum = currentMaximum;
                thisIsInExtendedMode = true;
            }
        }
    }

    @Override
    public void contract() {
        // Only clears the flag. The old maximum is restored in queueIsSmaller, once the size drops
        // below theExtendedLowerLimit.
        thisIsInExtendedMode = false;
    }

    @Override
    public boolean isFull() {
        return currentQueueSize >= configuration.getMaximumQueueSize();
    }

    @Override
    public boolean hasAvailableMessages() {
        return currentQueueSize != 0 && !configuration.getThrottler().isThrottled();
    }

    @Override
    public void clear() {
        theQueue.clear();
        currentQueueSize = 0;
        bytesQueued = 0L;
        nonTopicMessageCount = 0;
    }

    @Override
    public InternalMessage poll() {
        // Relies on the tracked size matching the underlying queue; when the size is non-zero,
        // poll is expected to return a message.
        if (currentQueueSize == 0) {
            return null;
        }
        InternalMessage message = theQueue.poll();
        queueIsSmaller(1, message.reportedSize());
        if (!TopicMessageImpl.isInternalTopicMessage(message)) {
            --nonTopicMessageCount;
        }
        return message;
    }

    private void queueIsSmaller(int count, long reportedBytes) {
        int queueSize = currentQueueSize - count;

        // Contraction waits until contract() has cleared the extended flag and the new size is
        // below the limit. The limits are then zeroed so extend can run again.
        if (theExtendedLowerLimit > 0 && !thisIsInExtendedMode) {
            // Contracting logic
            if (queueSize < theExtendedLowerLimit) {
                reconfigure(configuration.withMaximumQueueSize(theExtendedPreviousMaximum));
                theExtendedLowerLimit = 0;
                theExtendedPreviousMaximum = 0;
            }
        }
        lazySetCurrentSize(queueSize);
        bytesQueued -= reportedBytes;
        if (theUpperThresholdBreached) {
            int l = configuration.getMessagesLowerThreshold();
            if (l > -1) {
                // The lower-threshold notification fires once the size falls to or below the
                // threshold.
                if (queueSize <= l) {
                    theUpperThresholdBreached = false;
                    callbacks.notifyLowerThreshold(l);
                }
            } else if (queueSize == configuration.getMessagesUpperThreshold()) {
                theUpperThresholdBreached = false;
            }
        }
    }

    @Override
    public InternalMessage peek() {
        InternalMessage result = theQueue.peek();
        // A message the throttler does not want is reported as null, so callers see a throttled
        // queue the same way as an empty one.
        if (result != null && configuration.getThrottler().wantsNextMessage(result)) {
            return result;
        }
        return null;
    }

    @Override
    public void requeue(InternalMessage message) {
        // Requeueing skips the conflation, maximum-size, peak and threshold checks and only
        // restores the counters.
        theQueue.requeue(message);
        lazySetCurrentSize(currentQueueSize + 1);
        bytesQueued += message.reportedSize();

        if (!TopicMessageImpl.isInternalTopicMessage(message)) {
            ++nonTopicMessageCount;
        }
    }

    /**
     * Logs what happened to a message.
     *
     * @param reason  - what happened to the message
     * @param message - the message
     */
    private void trace(String reason, InternalMessage message) {
        if (IS_TRACE_LOGGING && LOG.isTraceEnabled()) {
            LOG.trace("{} {}: {} ({})", this, currentQueueSize, reason,
                MessageLogger.messageToString(message));
        }
    }

    @Override
    public QueueResult queue(InternalMessage message, final MessagePriority priority) {
        final InternalMessage messageToSend;
        final int nonTopicMessageIncrement;
        if (message instanceof TopicMessageImpl) {
            TopicMessageImpl topicMessage = filter((TopicMessageImpl) message);
            // Filtered-out or rejected topic messages still report ACCEPTED, but leave every
            // counter unchanged.
            if (topicMessage == null || !callbacks.topicMessageQueueCheck(topicMessage)) {
                return QueueResult.ACCEPTED;
            }
            messageToSend = topicMessage;
            nonTopicMessageIncrement = 0;
        } else {
            messageToSend = message;
            nonTopicMessageIncrement = 1;
        }
        assert messageToSend.isLocked();
        // Read once so this call uses one configuration throughout.
        OutboundQueueConfiguration c = configuration;
        // A conflated message does not grow the queue, so size, bytes and the non-topic count are
        // left unchanged.
        if (c.isConflationEnabled() && theQueue.conflate(messageToSend, priority)) {
            incrementConflationCount();
            trace("conflated", messageToSend);
            return QueueResult.ACCEPTED;
        } else {
            // Check for queue full
            int m = c.getMaximumQueueSize();
            int oldSize = currentQueueSize;
            int newSize = oldSize + 1;
            // For example, with a maximum of 1000 and 1000 queued, newSize is 1001, so QUEUE_FULL
            // is returned and nothing is stored.
            if (newSize > m) {
                return QueueResult.QUEUE_FULL;
            }

            // queue it
            theQueue.put(messageToSend, priority);
            trace("queued", messageToSend);
            lazySetCurrentSize(newSize);
            bytesQueued += messageToSend.reportedSize();
            nonTopicMessageCount += nonTopicMessageIncrement;

            // report high water mark
            if (largestQueueSize < newSize) {
                lazySetLargestSize(newSize);
            }

            // Check for breached high watermark
            int u = c.getMessagesUpperThreshold();
            // The size grows one at a time here, so equality catches each upward crossing. The u >
            // 0 test excludes the disabled value -1.
            if (u > 0 && newSize == u) {
                theUpperThresholdBreached = true;
                callbacks.notifyUpperThreshold(newSize);
            }
        }
        return QueueResult.ACCEPTED;
    }

    @Override
    public void addMessageFilter(TopicSelector selector, MessageFilter filter) {
        if (theQueueMessageFilters == null) {
            theQueueMessageFilters = new MessageFilters();
        }
        theQueueMessageFilters.addFilter(selector, filter);
    }

    @Override
    public void removeMessageFilter(MessageFilter filter) {
        MessageFilters filters = theQueueMessageFilters;
        // The filter set is dropped once its last filter is removed, so filter() goes back to the
        // null fast path.
        if (filters != null && filters.removeFilter(filter) == 0) {
            theQueueMessageFilters = null;
        }
    }

    /**
     * Apply the message filter to the supplied message and return the filtered message.
     *
     * @param topicMessage - the message to filter
     * @return the filtered message, or null if it is suppressed.
     */
    private TopicMessageImpl filter(TopicMessageImpl topicMessage) {
        MessageFilters filters = theQueueMessageFilters;
        // Only DeltaMessage instances are filtered; all other topic messages pass unchanged.
        if (filters != null && topicMessage instanceof DeltaMessage) {
            TopicMessageImpl filteredMessage = (TopicMessageImpl) filters.filter(topicMessage);
            trace("filtered", topicMessage);
            return filteredMessage;
        }
        return topicMessage;
    }

    /**
     * Increments the conflation counter.
     */
    private void incrementConflationCount() {
        long current;
        do {
            current = conflationCount;
        } while (!casConflationCount(current, current + 1L));
    }

    /**
     * Sets the conflation counter if it is currently the expected value.
     *
     * @param expect   the expected value
     * @param newValue the new value
     * @return whether the compare-and-set succeeded
     */
    private boolean casConflationCount(long expect, long newValue) {
        return CONFLATION_COUNT_UPDATER.compareAndSet(this, expect, newValue);
    }

    /**
     * Sets the un-synchronized value of currentQueueSize.
     * <p>
     * This is used by the multiplexer thread to record the new size for the benefit of non-multiplexer threads. Such
     * threads will eventually see the new value, which is all that is necessary for recording queue statistics.
     * Establishing which thread has causality, or doing the update in a critical section is not necessary, since the
     * multiplexer is the only mutator of this state.
     *
     * @param queueSize the new size
     */
    private void lazySetCurrentSize(int queueSize) {
        CURRENT_QUEUE_SIZE_UPDATER.lazySet(this, queueSize);
    }

    /**
     * Sets the un-synchronized value of largestQueueSize.
     * <p>
     * This is used by the multiplexer thread to record the new size for the benefit of non-multiplexer threads. Such
     * threads will eventually see the new value, which is all that is necessary for recording queue statistics.
     * Establishing which thread has causality, or doing the update in a critical section is not necessary, since the
     * multiplexer is the only mutator of this state.
     *
     * @param queueSize the new size
     */
    private void lazySetLargestSize(int queueSize) {
        LARGEST_QUEUE_SIZE_UPDATER.lazySet(this, queueSize);
    }

    @Override
    public String createSummary() {
        StringBuilder sb = new StringBuilder(200);
        sb.append(this).append(" size=").append(currentQueueSize).append(" peak=").append(largestQueueSize)
            .append(" max=").append(maximumQueueSize).append(" sequence=").append(sequence)
            .append(" conflations=").append(conflationCount);
        theQueue.createSummary(sb);
        return sb.toString();
    }

    @Override
    public long bytesQueued() {
        return bytesQueued;
    }

    @Override
    public int nonTopicMessageCount() {
        return nonTopicMessageCount;
    }

    @Override
    public String toString() {
        String clientId = callbacks.getOwner();
        return theQueue.getClass().getSimpleName() + " " + (clientId != null ? clientId : "(unidentified)");
    }
}
