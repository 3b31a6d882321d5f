package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.FragmentedMessageSender;
import com.dortaria.diffusion.message.MessageFilters;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageSelector;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.queues.throttling.Throttler;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * This class is a wrapper around a MessageQueue and allows applications to limit
 * the size of a session's outbound message queue.  The behavior when the queue reaches its
 * size limit depends on the value of the "conflation" flag.  If conflation is turned off,
 * then a {@link MessageQueueLimitException} is thrown to the caller when the limit is reached.
 * If this exception should be ignored, the application needs to catch the exception.
 * Otherwise, if conflation is turned on, then when the limit is reached, the queue checks to
 * see if the new message conflates with any of the messages it holds. If the new message
 * wont conflate, then a {@link MessageQueueLimitException} is thrown,
 * otherwise, the message conflates and is queued as normal.
 * <P>
 * The upper and lower thresholds are either expressed as a percentage of the maximum queue size or as
 * -1 meaning disabled.  Thresholds cannot exceed 100%.
 * <P>
 * When a message with a higher priority is queued it is placed before any messages with a lower priority.
 * Therefore these high priority messages overall get transmitted out before lower priority ones. Any items appearing
 * in the higher priority queue before the lower priority queue.
 */

public final class OutboundMessageQueue {

    /**
     * Callbacks from this queue.
     */
    public interface Callbacks {
        /**
         * Notify of crossing lower threshold
         *
         * @param size of the queue when the threshold was crossed
         */
        void notifyLowerThreshold(int size);

        /**
         * Notify of crossing upper threshold
         *
         * @param size of the queue when the threshold was crossed
         */
        void notifyUpperThreshold(int size);

        /**
         * Create a message sender for a fragmented message
         * @return The new sender.
         * @param message the fragmented message
         * @param priority the priority to queue the fragments with
         */
        FragmentedMessageSender createFragmentedMessageSender(TopicMessageImpl message, MessagePriority priority);

        /**
         * Allow the callback object a chance to veto this message being queued.
         * @param message to be queued in the future
         * @return true if the message may be queued.
         */
        boolean topicMessageQueueCheck(TopicMessage message);

        /**
         * @return Identity string for this queue
         */
        String getOwner();
    }

    private static final Logger LOG = LoggerFactory.getLogger(OutboundMessageQueue.class);
    private static final boolean thisIsLoggingMessageData = ConfigManager.getConfig().getLogging().isLoggingMessageData();
    private final MessageQueue theQueue;

    private final Callbacks callbacks;

    private int theMaximumQueueSize = 1000; // default to 1000 max
    private int theLargestQueueSize = 0;

    private volatile boolean thisIsConflating = false;
    private final AtomicLong theConflationCount = new AtomicLong(0);

    private boolean theUpperThresholdBreached = false;
    private int theUpperThresholdPercentage = -1;
    private int theUpperThreshold = -1;
    private int theLowerThresholdPercentage = -1;
    private int theLowerThreshold = -1;

    private Throttler theThrottler = null;
    private int theMaximumMessageSize = -1;

    private boolean thisIsInExtendedMode = false;
    private int theExtendedLowerLimit = 0;
    private int theExtendedPreviousMaximum = 0;

    private boolean thisIsAutoFragmenting = false;
    private MessageFilters theQueueMessageFilters = null;

    private volatile String theToString = null;

    /**
     * Constructor. Create a new outbound message queue.
     * @param theQueue The queue that this wraps.
     * @param callbacks receiver of the notifications from this queue
     */
    public OutboundMessageQueue(MessageQueue theQueue, Callbacks callbacks) {
        super();
        this.callbacks = callbacks;
        this.theQueue = theQueue;
    }

    /**
     * @return the maximum queue size
     */
    public int getMaximumQueueSize() {
        return this.theMaximumQueueSize;
    }

    /**
     * @return the largest queue size, this provides a 'high watermark' of queue usage
     */
    public int getLargestQueueSize() {
        return this.theLargestQueueSize;
    }

    /**
     * Set the maximum message size that can be queued and thus avoiding transmission across the wire which can impact
     * other subscribers.
     *
     * @param maximumMessageSize setting this less than 1 will disable the maximumMessageSize checks.
     */
    public void setMaximumMessageSize(int maximumMessageSize) {
        this.theMaximumMessageSize = maximumMessageSize;
    }

    /**
     * Validate the relationship and values of lower and upper thresholds being set upon the queue.
     * <p/>
     * Verify lowerThreshold maximum value of 99. This percentage relates to the maximum size of the queue and must be
     * less than the configured upperThreshold and greater than or equal to zero. The value -1 is allowed and provides
     * no lowerThreshold notification.
     * <p/>
     * Verify upperThreshold is a maximum of 100. This percentage relates to the maximum size of the queue and must be
     * more than the configured lowerThreshold and greater than zero. The value -1 is allowed and provides no
     * upperThreshold notification.
     *
     * @param lowerThreshold - the lower threshold
     * @param upperThreshold - the upper threshold
     */
    public static void validateThresholds(int lowerThreshold, int upperThreshold) throws DiffusionException {
        if(lowerThreshold < -1 || lowerThreshold > 99) {
            throw new DiffusionException("Lower queue threshold "
                + lowerThreshold + " Invalid");
        } else if(upperThreshold < -1 || upperThreshold == 0 || upperThreshold > 100) {
            throw new DiffusionException("Upper queue threshold "
                + upperThreshold + " Invalid");
        } else if(lowerThreshold != -1 && (lowerThreshold >= upperThreshold)) {
            throw new DiffusionException("Lower queue threshold must be lower than upper");
        }
    }

    /**
     * Set the upper and lower thresholds for this queue
     *
     * @param lowerThreshold if the queue registers a degree of throttling, they lower level at which the queue should notify it is no
     *                       longer throttled
     * @param upperThreshold if the queue registers a degree of throttling, they upper level at which the queue should notify it has become
     *                       throttled more severely
     */
    public void setThresholds(int lowerThreshold, int upperThreshold) throws DiffusionException {
        validateThresholds(lowerThreshold, upperThreshold);
        theLowerThresholdPercentage = lowerThreshold;
        theUpperThresholdPercentage = upperThreshold;
        calculateThresholds();
    }

    /**
     * Using the maximum queue size, set the upper and lower thresholds.
     */
    private void calculateThresholds() {
        if(theMaximumQueueSize == -1) {
            theLowerThreshold = -1;
            theUpperThreshold = -1;
            theUpperThresholdBreached = false;
            return;
        }

        if(theLowerThresholdPercentage == -1) {
            theLowerThreshold = -1;
        } else {
            theLowerThreshold = (theMaximumQueueSize * theLowerThresholdPercentage) / 100;
        }

        if(theUpperThresholdPercentage == -1) {
            theUpperThreshold = -1;
        } else {
            theUpperThreshold = (theMaximumQueueSize * theUpperThresholdPercentage) / 100;
            if(theUpperThreshold == 0) {
                theUpperThreshold = theMaximumQueueSize;
            }
        }
    }

    /**
     * Get the set lowerThreshold percentage for this queue. This is used to indicate the level at which the registered
     * QueueThresholdHandler should no longer react on a degree of queue congestions
     *
     * @return int the lowerThreshold percentage value of which the queue is capable of holding
     */
    public int getLowerThreshold() {
        return theLowerThresholdPercentage;
    }

    /**
     * Get the configured upperThreshold true percentage for this queue. This is used to indicate the level at which the
     * registered QueueThresholdHandler should react upon a degree of queue congestion.
     *
     * @return int the upperThreshold value of which the queue is capable of holding
     */
    public int getUpperThreshold() {
        return theUpperThresholdPercentage;
    }

    /**
     * @return true is the queue currently has an upperbound set
     */
    public boolean isBounded() {
        return theMaximumQueueSize != -1;
    }

    /**
     * @return true if this queue should allow conflation of new messages
     */
    public boolean isConflating() {
        return this.thisIsConflating;
    }

    /**
     * @param onOff if this queue should now allow its new messages to be conflated
     */
    public void setConflation(boolean onOff) {
        this.thisIsConflating = onOff;
    }

    /**
     * @return the number of messages that have been conflated
     */
    public long getConflationCount(boolean reset) {
        if(reset) {
            return this.theConflationCount.getAndSet(0);
        } else {
            return this.theConflationCount.get();
        }
    }

    /**
     * @return true if this queue will automatically fragment messages if they exceed the queues maximumMessageSize
     */
    public boolean isAutoFragmenting() {
        return this.thisIsAutoFragmenting;
    }

    /**
     * @param onOff if this queue should now auto-fragment messages that exceed the maximum message size (if set)
     */
    public void setAutoFragmenting(boolean onOff) {
        this.thisIsAutoFragmenting = onOff;
    }

    /**
     * Define the throttler to use for this queue
     *
     * @param newThrottler if this queue should now throttle its messages using a client side call control throttler
     */
    public synchronized void setThrottler(Throttler newThrottler) {
        this.theThrottler = newThrottler;
    }

    /**
     * @return the throttler for this queue
     */
    public synchronized Throttler getThrottler() {
        return this.theThrottler;
    }

    /**
     * Checks if the queue has a set throttler.
     *
     * @return true if this queue is throttled
     */
    public boolean isThrottled() {
        return this.theThrottler != null;
    }

    /**
     * @param newMaximumSize set the new maximum bounded size for this queue -1 indicates unbounded
     */
    public void setMaximumQueueSize(int newMaximumSize) {
        if(newMaximumSize == -1 || newMaximumSize > 0) {
            this.theMaximumQueueSize = newMaximumSize;
        } else {
            if(newMaximumSize <= 0) {
                this.theMaximumQueueSize = -1;
            }
        }
        calculateThresholds();
    }

    /**
     * @param selector determining which messages should be removed
     * @return the number of messages that where removed
     */
    public int remove(MessageSelector selector) {
        return this.theQueue.remove(selector);
    }

    /**
     * Extend this queue upper queue bound size. This queue will be set to this enlarged size until explicitly
     * contracted. This method has no affect if in extended mode already or the queue is unbound.
     *
     * @param newMaximumSize the larger queue bound to temporarily set
     * @return true of the queue was extended because the newMaximumSize was actually bigger than the exisiting maximum
     */
    public synchronized boolean extend(int newMaximumSize) {
        if(thisIsInExtendedMode || theExtendedLowerLimit > 0) {
            return false;
        } else if(isBounded()) {
            final int oldMaximumSize = getMaximumQueueSize();
            if(newMaximumSize == -1 || newMaximumSize > oldMaximumSize) {
                if(theUpperThreshold != -1) {
                    theExtendedLowerLimit = theUpperThreshold;
                } else {
                    theExtendedLowerLimit = (oldMaximumSize * 80) / 100;
                }
                setMaximumQueueSize(newMaximumSize);
                theExtendedPreviousMaximum = oldMaximumSize;
                thisIsInExtendedMode = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Contract this queue. The queue bound size will be restored when the reduced queue bound is not exceeded.
     */
    public synchronized void contract() {
        this.thisIsInExtendedMode = false;
    }

    /**
     * @return the size of this queue
     */
    public int size() {
        return this.theQueue.size();
    }

    /**
     * @return true if this queue is empty
     */
    public boolean isEmpty() {
        return this.theQueue.isEmpty();
    }

    /**
     * @return true if this queue has messages and is not currently throttled
     */
    public boolean hasAvailableMessages() {
        boolean result = false;
        if(theQueue.isEmpty()) {
            result = false;
        } else if(theThrottler == null || !theThrottler.isThrottled()) {
            result = true;
        }
        return result;
    }

    /**
     * Clears all messages from this queue
     */
    public void clear() {
        this.theQueue.clear();
        this.theToString = null;
    }

    /**
     * @return the next messages or null if no message is available or throttling in operation
     */
    public MessageImpl poll() {
        // if queue is empty, then can only return null
        if(theQueue.isEmpty()) {
            return null;
        }

        MessageImpl result = null;
        boolean notifyLowerThresholdReached = false;

        if(theThrottler == null || theThrottler.wantsNextMessage()) {
            result = theQueue.poll();

            // once contracted, restore the previous maximum when the queue drops below the extended lower limit
            if(theExtendedLowerLimit > 0 && !thisIsInExtendedMode) {
                final int newSize = theQueue.size();
                if(newSize < theExtendedLowerLimit) {
                    setMaximumQueueSize(theExtendedPreviousMaximum);
                    theExtendedLowerLimit = 0;
                    theExtendedPreviousMaximum = 0;
                }
            }

            // test for lower threshold has been breached
            if(theUpperThresholdBreached) {
                final int newSize = theQueue.size();
                if(theLowerThreshold > -1) {
                    // notify once the size is at or below lowerThreshold, also after a remove skipped past it
                    if(newSize <= theLowerThreshold) {
                        notifyLowerThresholdReached = true;
                        theUpperThresholdBreached = false;
                    }
                } else if(newSize == theUpperThreshold) {
                    // entered upperThreshold with no lowerThreshold condition
                    theUpperThresholdBreached = false;
                }
            }
        }

        if(notifyLowerThresholdReached) {
            this.callbacks.notifyLowerThreshold(theLowerThreshold);
        }

        return result;
    }

    /**
     * @return the next messages or null if none available
     */
    public MessageImpl peek() {
        return theQueue.peek();
    }

    /**
     * Requeue a message at front of queue This is in the event of transmission failure
     *
     * @param message that should be added to the front of the queue
     */
    public void requeue(MessageImpl message) {
        assert message != null;
        assert message.isLocked();
        theQueue.requeue(message);
    }
    
    
    /**
     * Queues a message. Normally messages are appended to the queue, however if the message requires acknowledgement,
     * it is queued as an expedited message.
     *
     * @param message the message to be queued
     * @param messagePriority the priority to queue the message with
     * @return true if the message was queued or handed to a fragment sender, false if it was ignored, filtered away
     *         or vetoed
     * @throws MessageQueueLimitException if the queue bounds have been exceeded
     */
    public boolean queueMessage(final Message message, final MessagePriority messagePriority) throws MessageQueueLimitException {
        // ignore null messages, e.g. when a socket closes whilst queueing
        if(message == null) {
            LOG.trace("{} : attempt to queue null message - ignored", this);
            return false;
        }

        assert ((MessageImpl) message).isLocked();
        if(message.isTopicMessage()) {
            TopicMessageImpl topicMessageImpl = (TopicMessageImpl) message;

            // first remove fields that this queue does not want to see
            topicMessageImpl = filter(topicMessageImpl);
            if(topicMessageImpl == null) {
                // message filtered away completely
                return false;
            }

            if(!topicMessageImpl.isAckRequired()) {
                // next fragment the message if it is too large and auto-fragmenting is in operation
                autoFragment(topicMessageImpl);

                try {
                    if(topicMessageImpl.requiresFragmentation() && fragmentMessage(topicMessageImpl, messagePriority)) {
                        return true;
                    }
                } catch(MessageException ex) {
                    LOG.debug("Unexpected fragmentation Error when queueing message", ex); //$NON-NLS-1$
                    throw new MessageQueueLimitException("Unexpected fragmentation Error when queueing message", 0);
                }

                if(topicMessageImpl.hasBeenFragmented()) {
                    /*
                     * sender handles low/normal priority, and removes message from queue when done, hence return
                     * immediatley.
                     */
                    this.callbacks.createFragmentedMessageSender(topicMessageImpl, messagePriority).start();
                    return true;
                }
            }

            // send the message if any registered handlers permit (for instance request list, or a psudo anonymous
            // client throttling)
            if(!callbacks.topicMessageQueueCheck(topicMessageImpl)) {
                return false;
            }

            final boolean conflated = offer(topicMessageImpl, messagePriority);
            if(LOG.isTraceEnabled()) {
                LOG.trace("{}: queued {}({})", this,
                    ((conflated) ? "(conflated) " : ""), message.toString(thisIsLoggingMessageData));
            }
        } else {
            final MessageImpl mess = (MessageImpl) message;
            offer(mess, messagePriority);
            if(LOG.isTraceEnabled()) {
                LOG.trace("{}: queued {}({})", this,
                    "", message.toString(thisIsLoggingMessageData));
            }
        }
        return true;
    }

    /**
     * Sets a fragment size on a message that exceeds the maximum message size when auto-fragmenting.
     *
     * @param topicMessageImpl the message to check
     */
    private void autoFragment(TopicMessageImpl topicMessageImpl) {
        if(!isAutoFragmenting()) { // not autofragmenting
            return;
        } else if(theMaximumMessageSize < 1) { // no maximum message size set
            return;
        }

        int size = topicMessageImpl.size();
        if(topicMessageImpl.getFragmentSize() != -1) {
            size = topicMessageImpl.getFragmentSize();
        }

        if(size > theMaximumMessageSize) {
            if(LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("QUEUES_AUTO_FRAGMENTATION_WARNING"), //$NON-NLS-1$
                    Integer.valueOf(theMaximumMessageSize));
            }

            // set fragment size to 80% of maximum
            try {
                if(theMaximumMessageSize != -1) {
                    size = (int) (theMaximumMessageSize * .8f);
                    topicMessageImpl.setFragmentSize(size);
                } else {
                    topicMessageImpl.setFragmentSize(-1);
                }
            } catch(MessageException ignore) {
                // ignored
            }
        }
    }

    /**
     * @return true if the message was fragmented and queued as fragments
     */
    private boolean fragmentMessage(final TopicMessageImpl message, final MessagePriority messagePriority) throws MessageException {
        final int fragments = message.fragment();
        if(fragments > 0) {
            this.callbacks.createFragmentedMessageSender(message, messagePriority).start();
            if(LOG.isTraceEnabled()) {
                LOG.trace("{} queued (as {} fragments): {}", this,
                    Integer.valueOf(fragments), message.toString(thisIsLoggingMessageData));
            }
            return true;
        }
        return false;
    }

    /**
     * @param message that should be queued
     * @return true if the mesage was able to conflated
     * @throws MessageQueueLimitException phrase explaining the limit exceeded
     */
    private boolean offer(MessageImpl message, MessagePriority priority) throws MessageQueueLimitException {
        assert message != null;

        checkMaximumMessageSize(message);

        if(thisIsConflating && message.canConflate()) {
            if(theQueue.conflate(message, priority)) {
                this.theConflationCount.getAndIncrement();
                return true;
            } else {
                updateQueueSizeAndNotifyThreshold();
                checkBoundExceeded(theQueue.size());
                return false;
            }
        } else {
            checkBoundExceeded(theQueue.size() + 1); // non-conflate
            // adds to underlying queue
            theQueue.offer(message, priority);
            updateQueueSizeAndNotifyThreshold();
            return false;
        }
    }

    /**
     * Checks, updates statistics and notifies if threshold has been reached.
     */
    private void updateQueueSizeAndNotifyThreshold() throws MessageQueueLimitException {
        final int newSize = theQueue.size();
        if(newSize > theLargestQueueSize) {
            theLargestQueueSize = newSize;
        }
        checkThreshold(newSize);
    }

    /**
     * Checks and throws exception if the queue bound has been exceeded.
     *
     * @param newSize the new size.
     * @throws MessageQueueLimitException if the new size exceeds the maximum queue size
     */
    private void checkBoundExceeded(int newSize) throws MessageQueueLimitException {
        if(isBounded() && newSize > theMaximumQueueSize) {
            throw new MessageQueueLimitException("Message Queue Limit of "
                + this.theMaximumQueueSize + " reached for " + this, this.theMaximumQueueSize);
        }
    }

    /**
     * Notifies the upper threshold when the new size reaches it exactly.
     *
     * @param newSize the new size of the queue
     */
    private void checkThreshold(int newSize) {
        if(isBounded() && theUpperThreshold > 0
            && newSize == theUpperThreshold) {
            theUpperThresholdBreached = true;
            callbacks.notifyUpperThreshold(newSize);
        }
    }

    /**
     * Check the message size of a message to be enqueued in a queue. If to large a MessageQueueLimitException is thrown.
     *
     * @param message being queue to be grown
     */
    private void checkMaximumMessageSize(MessageImpl message) throws MessageQueueLimitException {
        if((theMaximumMessageSize > 0) && (message.size() > theMaximumMessageSize)) {
            final String messageFormat = I18nUtils.getText("QUEUES_MESSAGE_TOO_LARGE_TO_QUEUE"); //$NON-NLS-1$
            if(LOG.isWarnEnabled()) {
                LOG.warn(messageFormat, Integer.valueOf(message.size()), this,
                    Integer.valueOf(theMaximumMessageSize));
            }
            final FormattingTuple errorMessage = MessageFormatter.format(messageFormat,
                new Object[] {Integer.valueOf(message.size()), this, Integer.valueOf(theMaximumMessageSize)});
            throw new MessageQueueLimitException(errorMessage.getMessage(), theMaximumMessageSize);
        }
    }

    /**
     * Adds a message filter to the outbound queue, enabling the callback to filter outgoing messages for this client.
     * When added, the filter will be called for all future messages queued to this client. Note that filters will not
     * be called for messages already on this queue.
     *
     * @param scope the scope availability the message filter should protect this client from receiving. The scoping
     *            limits the amount of filter processing this has to perform.
     * @param newFilter the filter to add
     * @throws TopicInvalidException if the expression identifying the topics is invalid
     */
    public synchronized void addMessageFilter(final String scope, final MessageFilter newFilter) throws TopicInvalidException {
        boolean newCreation = false;
        if(this.theQueueMessageFilters == null) {
            this.theQueueMessageFilters = new MessageFilters();
            newCreation = true;
        }
        try {
            this.theQueueMessageFilters.addFilter(scope, newFilter);
        } catch(TopicInvalidException ex) {
            if(newCreation) {
                this.theQueueMessageFilters = null;
            }
            throw ex;
        }
    }

    /**
     * Removes a message filter from this outbound queue.
     *
     * @param filter the filter to be removed. all instances of this object will be removed.
     * @return true if a filter was removed.
     */
    public synchronized boolean removeMessageFilter(final MessageFilter filter) {
        boolean removed = false;
        if(this.theQueueMessageFilters != null) {
            removed = this.theQueueMessageFilters.removeFilter(filter);
            if(this.theQueueMessageFilters.isEmpty()) {
                this.theQueueMessageFilters = null;
            }
        }
        return removed;
    }

    /*
    * Allows the Message filters for this queue to remove any message data for this queue's consumer.
    *
    * @param topicMessage
    * @return the filtered message, or null if it was filtered away completely
    */
    private TopicMessageImpl filter(TopicMessageImpl topicMessage) {
        TopicMessageImpl result = topicMessage;
        final MessageFilters filters = this.theQueueMessageFilters;
        // check only delta - otherwise send to client and the client will ignore
        if(filters != null && topicMessage.isDelta()) {
            result = (TopicMessageImpl) filters.filter(topicMessage);
            if(LOG.isTraceEnabled() && result != topicMessage) {
                LOG.trace("{} filtered {}", this, topicMessage.toString(thisIsLoggingMessageData));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        if(this.theToString == null) {
            final String owner = this.callbacks.getOwner();
            if(owner == null) {
                return "Queue (Unidentified)"; //$NON-NLS-1$
            } else {
                final StringBuilder sb = new StringBuilder(theQueue.getQueueTypeName());
                sb.append(" : ").append(owner);
                this.theToString = sb.toString();
            }
        }

        return this.theToString;
    }
}
