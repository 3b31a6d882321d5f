package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.MessageFilters;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.queues.throttling.InternalThrottler;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.lang.reflect.Field;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * This is used between each session and its session-client channel, to hold
 * onto Message objects that can be flushed out onto the wire.
 * <p>
 * The rationale behind a queue with conflation is to facilitate the situation
 * where if the network or the client side cannot keep up with throughput,
 * the updates for a topic are conflated to bring the queue down in size, rather than just throwing the queued messages away.
 * </p>
 * <p>
 * This class is actually backed by an underlying MessageQueue, and interfaces
 * to that underlying queue are single-threaded here. Each session will have
 * at most a single MessageQueue object and its caller is in the same thread.
 * </p>
 * MT considerations:
 *
 * Internal accounting is performed using atomic variables.
 * Counters require casWithRetry so tend to be more expensive to increment when
 * under contention.
 *
 * For the size counters, we avoid using compare_and_swap
 * instructions and instead use lazy_sets and volatile reads.
 */
@NotThreadSafe
public final class OutboundMessageQueueImpl implements OutboundMessageQueue {

    private static final Logger LOG = LoggerFactory.getLogger(OutboundMessageQueueImpl.class);
    // cached to avoid (potentially) expensive SLF4J "isXEnabled" calls.
    private final boolean thisIsTraceLogging = LOG.isTraceEnabled();
    // cached to avoid (potentially) expensive ConfigManager fetches
    private static final boolean thisIsLoggingMessageData = ConfigManager.getConfig().getLogging().isLoggingMessageData();

    /** The underlying queue of messages. */
    private final MessageQueue<Message> theQueue;

    /** The callback facade onto "owning" objects. */
    private final OutboundMessageQueueFactory.Callbacks callbacks;

    /** Used to determine when to notify that the lower threshold was reached. */
    private boolean theUpperThresholdBreached = false;

    /**
     * Messages of a larger size cannot be queued.
     */
    private int theMaximumMessageSize = Integer.MAX_VALUE;

    /**
     * Extended mode.
     * In this mode, the maximum queue size is temporarily raised.
     */
    private boolean thisIsInExtendedMode = false;
    /**
     * A non-zero lower limit means an extension is still in effect, even after contract(). The
     * size must fall below it before the maximum is restored to theExtendedPreviousMaximum.
     */
    private int theExtendedLowerLimit = 0;
    private int theExtendedPreviousMaximum = 0;

    /**
     * Message filters for this queue.
     */
    private MessageFilters theQueueMessageFilters = null;
    private OutboundQueueConfiguration configuration;

    /**
     * queue statistic counters: conflationCount, currentQueueSize, largestQueueSize.
     */
    private volatile long conflationCount;
    private volatile int currentQueueSize;
    private volatile int largestQueueSize = 0;
    /**
     * Mirrors configuration.getMaximumQueueSize() and changes only in reconfigure.
     */
    private volatile int maximumQueueSize = 0;


    private static final long CONFLATION_COUNT_OFFSET;
    private static final long CURRENT_SIZE_OFFSET;
    private static final long LARGEST_SIZE_OFFSET;

    static {
        // Field offsets for the Unsafe compare-and-swap and ordered writes below. Renaming any of
        // these fields fails class initialisation.
        try {
            Field f = OutboundMessageQueueImpl.class.getDeclaredField("conflationCount");
            CONFLATION_COUNT_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(f);

            f = OutboundMessageQueueImpl.class.getDeclaredField("currentQueueSize");
            CURRENT_SIZE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(f);

            f = OutboundMessageQueueImpl.class.getDeclaredField("largestQueueSize");
            LARGEST_SIZE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(f);
        } catch (NoSuchFieldException e) {
            // shouldn't happen
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @param configuration queue characteristics and throttling info
     * @param messageQueue a {@link MessageQueue} instance to store messages on, waiting to be flushed out onto the wire.
     * @param callbacks via which this queue can notify the "master" that it
     *        has dropped below its lower threshold.
     * @see OutboundQueueConfiguration
     */
    public OutboundMessageQueueImpl(
        OutboundQueueConfiguration configuration,
        MessageQueue<Message> messageQueue,
        OutboundMessageQueueFactory.Callbacks callbacks) {
        this.callbacks = callbacks;
        theQueue = messageQueue;
        // Sets both configuration and the cached maximum. isFull, poll and getThrottler read
        // configuration, so this must run before the queue is used.
        reconfigure(configuration);
    }

    /**
     * Set the maximum size a single message can be and still be queued.
     *
     * @param maximumMessageSize the maximum message size, must be positive
     */
    @Override
    public void setMaximumMessageSize(int maximumMessageSize) {
        if (maximumMessageSize < 1) {
            throw new IllegalArgumentException("maximumMessageSize must be positive");
        }
        theMaximumMessageSize = maximumMessageSize;
    }

    /**
     * Returns the conflation count since class creation or reset. If called with {@code true}
     * the count is reset.
     *
     * @param reset if true the count is reset to zero
     * @return the conflation count before any reset
     */
    @Override
    public long getConflationCount(boolean reset) {
        if (reset) {
            // Retries until the swap to zero succeeds. An increment that races the reset is then
            // either included in the returned count or kept for the next read, never lost.
            for (;;) {
                final long current = this.conflationCount;
                if (casConflationCount(current, 0L)) {
                    return current;
                }
            }
        }
        return this.conflationCount;
    }

    @Override
    public int size() {
        return this.currentQueueSize;
    }

    @Override
    public int getLargestSize() {
        return this.largestQueueSize;
    }

    @Override
    public int getMaximumSize() {
        return this.maximumQueueSize;
    }

    @Override
    public InternalThrottler getThrottler() {
        return this.configuration.getThrottler();
    }

    @Override
    public void reconfigure(OutboundQueueConfiguration configuration) {
        this.configuration = configuration;
        this.maximumQueueSize = configuration.getMaximumQueueSize();
    }

    /**
     * @return the current configuration in use.
     */
    OutboundQueueConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public int removeMessagesForTopic(String topicPath) {
        final int removeMessagesForTopic = theQueue.removeMessagesForTopic(topicPath);
        queueIsSmaller(removeMessagesForTopic);
        return removeMessagesForTopic;
    }

    @Override
    public void extend(int newMaximum) {
        // Only one extension at a time. Calls are ignored while extended, and also after
        // contract() until queueIsSmaller has restored the old maximum.
        if (thisIsInExtendedMode || (theExtendedLowerLimit > 0)) {
            return;
        }

        final OutboundQueueConfiguration currentConfiguration = this.configuration;

        final int currentMaximum = currentConfiguration.getMaximumQueueSize();

        // Never lowers the maximum; a value equal to or below the current one is ignored.
        if (newMaximum <= currentMaximum) {
            return;
        }

        final int upperThreshold = currentConfiguration.getMessagesUpperThreshold();

        // Restore point is the upper threshold if one is set, otherwise 80% of the old maximum.
        // For example, a maximum of 1000 gives 800.
        if (upperThreshold != -1) {
            theExtendedLowerLimit = upperThreshold;
        } else {
            theExtendedLowerLimit = (currentMaximum * 80) / 100;
        }

        reconfigure(currentConfiguration.withMaximumQueueSize(newMaximum));

        theExtendedPreviousMaximum = currentMaximum;

        thisIsInExtendedMode = true;
    }

    @Override
    public void contract() {
        // Leaves extended mode only. The old maximum comes back later, in queueIsSmaller, once the
        // size drops below the extended lower limit.
        thisIsInExtendedMode = false;
    }

    @Override
    public boolean isFull() {
        // During an extension this compares against the raised maximum.
        return this.currentQueueSize >= this.configuration.getMaximumQueueSize();
    }

    @Override
    public boolean hasAvailableMessages() {
        return (this.currentQueueSize != 0) && !this.configuration.getThrottler().isThrottled();
    }

    @Override
    public void clear() {
        theQueue.clear();
        // Largest size, conflation count and the upper-threshold flag are left as they were.
        this.currentQueueSize = 0;
    }

    @Override
    public Message poll() {
        // Checked before the throttler so an empty queue returns at once. A throttler that
        // declines returns null even though messages are waiting.
        if (this.currentQueueSize == 0) {
            return null;
        }
        if (!this.configuration.getThrottler().wantsNextMessage()) {
            return null;
        }
        final Message message = theQueue.poll();
        // The size counter and the underlying queue must agree, so a non-empty count implies a
        // message is there.
        assert message != null;
        queueIsSmaller(1);

        return message;
    }

    // called from poll and removeMessagesForTopic
    private void queueIsSmaller(int count) {
        // The old maximum is restored only after contract() and once the new size is strictly
        // below the lower limit. With old maximum 1000 and limit 800, this happens at size 799.
        final int queueSize = this.currentQueueSize - count;
        if (theExtendedLowerLimit > 0) {
            if (!thisIsInExtendedMode) {
                if (queueSize < theExtendedLowerLimit) {
                    // shrinking back down to its previous max from the extended version.
                    reconfigure(configuration.withMaximumQueueSize(theExtendedPreviousMaximum));
                    theExtendedLowerLimit = 0;
                    theExtendedPreviousMaximum = 0;
                }
            }
        }
        lazySetCurrentSize(queueSize);
        // The lower-threshold notification fires once the size falls to or below the threshold.
        if (theUpperThresholdBreached) {
            final int l = this.configuration.getMessagesLowerThreshold();
            if (l > -1) {
                if (queueSize <= l) {
                    theUpperThresholdBreached = false;
                    this.callbacks.notifyLowerThreshold(l);
                }
            } else if (queueSize == this.configuration.getMessagesUpperThreshold()) {
                // If the queue doesn't have a lower threshold, it must move here.
                theUpperThresholdBreached = false;
            }
        }
    }

    @Override
    public Message peek() {
        return theQueue.peek();
    }

    @Override
    public void requeue(Message message) {
        // Requeue skips the maximum-size limit, filters, fragmentation and thresholds, so the
        // count can exceed the maximum by the number of requeued messages.
        assert message != null;
        assert ((MessageImpl)message).isLocked();
        theQueue.requeue(message);
        lazySetCurrentSize(currentQueueSize + 1);
    }

    @Override
    public boolean queue(Message messageToQueue, MessagePriority priority) throws MessageQueueLimitException {
        // A null message is ignored and reported as not making the queue newly non-empty.
        if (messageToQueue == null) {
            LOG.trace("{} : attempt to queue null message - ignored", this);
            return false;
        }
        assert ((MessageImpl)messageToQueue).isLocked();

        MessageImpl message;
        // Order matters: filter, then fragment, then the owner's topic check. Each step can drop
        // the message and return false without changing the size.
        if (messageToQueue.isTopicMessage()) {
            final TopicMessageImpl topicMessage = filter((TopicMessageImpl)messageToQueue);
            if (topicMessage == null)  {
                return false;
            }
            // fragmentation of too large topic messages is done here.
            // indication that fragmentation has occurred is done when
            // callbacks.createFragmentedMessageSender is called.
            if (fragment(topicMessage, priority)) {
                return false; // do not add this message onto the queue
            }
            if (!callbacks.topicMessageQueueCheck(topicMessage)) {
                return false;
            }
            message = topicMessage;
        } else {
            message = (MessageImpl)messageToQueue;
        }

        // capture the configuration object locally in case a
        // reconfigure operation comes in.
        final OutboundQueueConfiguration c = configuration;

        // Runs after fragmentation, so fragmented messages never reach it. An unfragmented message
        // over the limit throws here.
        checkMaximumMessageSize(message);

        if (c.isConflationEnabled() && theQueue.conflate(message, priority)) {
            // Compare-and-swap retry, so concurrent increments and resets are not lost.
            for (;;) {
                final long current = this.conflationCount;
                final long next = current+1;
                if (casConflationCount(current, next)) {
                    break;
                }
            }
            if (thisIsTraceLogging) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("{}: conflated ({})", this, message.toString(thisIsLoggingMessageData));
                }
            }
            return false;
        } else {
            // With a maximum of 100 and 100 queued, newSize is 101. That throws, and nothing is
            // put.
            final int m = c.getMaximumQueueSize();
            final int oldSize = this.currentQueueSize;
            final int newSize = oldSize + 1;
            if (newSize > m) {
                throw new MessageQueueLimitException("Message Queue Limit of " + m + " reached for " + this + " [" + newSize + "]", m);
            }
            theQueue.put(message, priority);
            if (thisIsTraceLogging) {
                LOG.trace("{}: queued ({})", this, message.toString(thisIsLoggingMessageData));
            }
            // update stats
            lazySetCurrentSize(newSize);
            // The largest size only ever grows.
            if (this.largestQueueSize < newSize) {
                lazySetLargestSize(newSize);
            }

            // Fires only on the put that makes the size exactly equal to the threshold. A
            // threshold of 0 or below disables it.
            final int u = c.getMessagesUpperThreshold();
            if (u > 0) {
                if (newSize == u) {
                    theUpperThresholdBreached = true;
                    this.callbacks.notifyUpperThreshold(newSize);
                }
            }
            // True only for the put that takes the size from 0 to 1. Conflated messages always
            // return false.
            return oldSize == 0;
        }
    }

    /**
     * Attempts to fragment the supplied message.
     * @return true if the message was fragmented and therefore should not be added onto the queue
     */
    private boolean fragment(TopicMessageImpl message, MessagePriority priority) throws MessageQueueLimitException {
        // Ack messages are never fragmented.
        if (message.isAckMessage()) {
            return false;
        }

        // Reduce the fragment size of messages larger than the maximum message size.
        if (configuration.isAutoFramentationEnabled()) {
            // A fragment size of -1 means none is set, so the whole message size is compared.
            final int size = message.getFragmentSize() != -1 ? message.getFragmentSize() : message.size();
            if (size > theMaximumMessageSize) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("QUEUES_AUTO_FRAGMENTATION_WARNING"), theMaximumMessageSize);
                }
                // Sets the fragment size to 80% of the maximum, e.g. 10000 gives 8000. A
                // MessageException is ignored, and fragmentation continues with the fragment size
                // already set.
                try {
                    // choose arbitrary substantially-smaller fragment size to make this problem "go away".
                    message.setFragmentSize((int)(theMaximumMessageSize * 0.8f));
                } catch (MessageException ignore) {
                }
            }
        }

        // fragment if applicable
        try {
            if (message.requiresFragmentation()) {
                message.fragment();
            }
        } catch (MessageException ex) {
            LOG.debug("Unexpected fragmentation error when queueing message", ex);
            // Any fragmentation failure is reported as a queue limit exception with limit 0.
            throw new MessageQueueLimitException("Unexpected fragmentation error when queueing message", 0);
        }
        if (message.hasBeenFragmented()) {
            // The fragments are sent by this sender, not through the queue, so the caller queues
            // nothing.
            callbacks.createFragmentedMessageSender(message, priority).start();
            if (LOG.isTraceEnabled()) {
                LOG.trace("{} queued (as fragments): {}", this, message.toString(thisIsLoggingMessageData));
            }
            return true;
        }
        return false;
    }

    /**
     * Finer-grained check on message sizes that takes into account if messages have not yet been fragmented or
     * were not received as fragments.
     * @param message the message to check
     * @throws MessageQueueLimitException if the message is larger than the maximum message size
     */
    private void checkMaximumMessageSize(MessageImpl message) throws MessageQueueLimitException {
        // Compares the whole message size against the limit, not the fragment size.
        if (message.size() > theMaximumMessageSize) {
            final String messageFormat = I18nUtils.getText("QUEUES_MESSAGE_TOO_LARGE_TO_QUEUE");
            if (LOG.isWarnEnabled()) {
                LOG.warn(messageFormat, message.size(), this, theMaximumMessageSize);
            }
            final FormattingTuple errorMessage = MessageFormatter.format(messageFormat,
                new Object[]{message.size(), this, theMaximumMessageSize});
            throw new MessageQueueLimitException(errorMessage.getMessage(), theMaximumMessageSize);
        }
    }

    /**
     * Add a filter to this queue.
     * Creates the filters as a lazy operation if it
     * doesn't already exist.
     *
     * @param topic the topic the filter applies to
     * @param filter the filter to add
     *
     * @throws TopicInvalidException if the topic shouldn't be filtered.
     */
    @Override
    public void addMessageFilter(String topic, MessageFilter filter) throws TopicInvalidException {
        boolean created = false;
        // Filters are created lazily. If the first add fails, the new empty set is discarded so
        // that null still means no filters.
        if (theQueueMessageFilters == null) {
            theQueueMessageFilters = new MessageFilters();
            created = true;
        }
        try {
            theQueueMessageFilters.addFilter(topic, filter);
        } catch (TopicInvalidException ex) {
            if (created) {
                theQueueMessageFilters = null;
            }
            throw ex;
        }
    }

    /**
     * Remove a filter from this queue.
     * If the filter cannot be found the call is ignored.
     *
     * @param filter the filter to remove
     *
     * @return true if the filter was removed.
     */
    @Override
    public boolean removeMessageFilter(MessageFilter filter) {
        boolean removed = false;
        if (theQueueMessageFilters != null) {
            removed = theQueueMessageFilters.removeFilter(filter);
            // Dropping an empty set lets filter() skip filtering entirely.
            if (theQueueMessageFilters.isEmpty()) {
                theQueueMessageFilters = null;
            }
        }
        return removed;
    }

    /**
     * Filter the specified message using the queue's filters.
     *
     * @param message the message to filter.
     *
     * @return The filtered message.
     */
    private TopicMessageImpl filter(TopicMessageImpl message) {
        // The current filters are held in a local in case they change
        // out from under us.
        final MessageFilters filters = theQueueMessageFilters;
        // Only delta messages are filtered.
        if ((filters != null) && message.isDelta()) {
            // A null result drops the message in queue().
            final TopicMessageImpl filteredMessage = (TopicMessageImpl)filters.filter(message);
            if (LOG.isTraceEnabled()) {
                if (filteredMessage != message) {
                    LOG.trace("{} filtered {}", this, message.toString(thisIsLoggingMessageData));
                }
            }
            return filteredMessage;
        }
        return message;
    }

    @Override
    public String toString() {
        // A null owner is shown as "(unidentified)".
        final String clientId = this.callbacks.getOwner();
        return theQueue.getClass().getSimpleName() + " : " + (clientId != null ? clientId : "(unidentified)");
    }

    // use of atomic data structure for conflation count ensures coherence in the face of concurrent mutations
    private boolean casConflationCount(long expect, long newValue) {
        return UnsafeAccess.UNSAFE.compareAndSwapLong(this, CONFLATION_COUNT_OFFSET, expect, newValue);
    }

    // use of lazySet in mutation of current size allows for concurrent mutations to the queue
    // plus sufficiently fresh values
    private void lazySetCurrentSize(int queueSize) {
        // Ordered store: it is not reordered with earlier writes and becomes visible to volatile
        // readers without a full fence. Concurrent writers are not made atomic.
        UnsafeAccess.UNSAFE.putOrderedInt(this, CURRENT_SIZE_OFFSET, queueSize);
    }

    private void lazySetLargestSize(int queueSize) {
        UnsafeAccess.UNSAFE.putOrderedInt(this, LARGEST_SIZE_OFFSET, queueSize);
    }
}
