package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.logs.I18nUtils;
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
 * An abstract class that is used by the Client and Publisher Connection
 * classes to queue messages destined to be sent to the remote end.
 *
 */
public abstract class OutboundMessageQueue {

  /** The Logger */
  protected static final Logger LOG = LoggerFactory.getLogger(
      OutboundMessageQueue.class);

  /** If true then message data is included in log output */
  private static boolean thisIsLoggingMessageData = ConfigManager.getConfig()
      .getLogging().isLoggingMessageData();

  /** The message queue used to store messages. */
  private final MessageQueue theQueue;

  /** The maximum number of messages allowed in the message queue. Set to
   * -1 for unbounded.
   */
  private int theMaximumQueueSize;

  /** The largest size this queue has been */
  private int theLargestQueueSize = 0;

  /** Is the conflation flag set? */
  private volatile boolean thisIsConflating = false;

  /** The number of messages that have been conflated. */
  private AtomicLong theConflationCount = new AtomicLong(0);

  /** Has the server notified the client/publisher that the upper threshold
   * has been exceeded.
   */
  private boolean theUpperThresholdBreached = false;

  /**
   * Percentage bounds at which the message queue will notify the client or
   * publisher with queue events.
   */
  private int theUpperThresholdPercentage = -1;
  /** @see #theUpperThresholdPercentage */
  private int theUpperThreshold = -1;
  /** @see #theUpperThresholdPercentage */
  private int theLowerThresholdPercentage;
  /** @see #theUpperThresholdPercentage */
  private int theLowerThreshold = -1;

  /** A throttler that is consulted when messages are taken. Null if no
   * throttler in place.
   */
  private Throttler theThrottler = null;

  /** The maximum size of any message queued in this MessageQueue. */
  private int theMaximumMessageSize = -1;

  /** Are we in Extended Mode? The queue size has been temporarily increased
   * to accommodate (usually a spike) in incoming messages at the Publisher.
   * This is not used for clients.
   */
  private boolean thisIsInExtendedMode = false;

  /**
   * If an extension has been specified, then this is the queue size below
   * which the queue is shrunk back to its previous maximum.
   */
  private int theExtendedLowerLimit = 0;

  /**
   * The previous upper limit on the queue, before it was extended.
   */
  private int theExtendedPreviousMaximum = 0;

  /** If true, then messages will be fragmented automatically if they are too
   * large to be sent in one message.
   */
  private boolean thisIsAutoFragmenting = false;

  /** Combined message filters that apply to messages waiting to be queued */
  private MessageFilters theQueueMessageFilters = null;

  /** A cached toString() identifying this queue */
  private String theToString = null;

  /**
   * Public constructor for an OutboundMessageQueue. Associate a
   * maximum number of messages with the queue.
   *
   * @param size The maximum size of the queue.
   * @param messageQueue The queue to use to store messages.
   */
  public OutboundMessageQueue(int size, MessageQueue messageQueue) {
    // setMaximumQueueSize also recalculates the thresholds. Until setThresholds is called, the
    // upper percentage is -1 and the lower is 0, so a bounded queue starts with a lower threshold
    // of 0.
    setMaximumQueueSize(size);
    theQueue = messageQueue;
  }

  /**
   * @return the maximum queue size. Returns -1 for unbounded.
   */
  public final int getMaximumQueueSize() {
    return theMaximumQueueSize;
  }

  /**
   * Return the largest size this queue has been.
   *
   * @return The largest size this queue has been.
   */
  public final int getLargestQueueSize() {
    return theLargestQueueSize;
  }

  /**
   * @return the maximum message size.
   */
  public final int getMaximumMessageSize() {
    return theMaximumMessageSize;
  }

  /**
   * Set the maximum message size for the underlying client.
   *
   * @param maximumMessageSize specified in bytes.
   */
  public final void setMaximumMessageSize(int maximumMessageSize) {
    theMaximumMessageSize = maximumMessageSize;
  }

  /**
   * Make sure the thresholds specified are acceptable.
   *
   * @param lower The lower queue threshold in the range {0..99}, or -1.
   *   (Must be less than the upper threshold).
   * @param upper The upper queue threshold in the range {1..100}, or -1.
   * @exception DiffusionException if a threshold is invalid
   */
  public static void validateThresholds(int lower, int upper)
      throws DiffusionException {
    // -1 disables a threshold. Otherwise lower is 0..99 and upper is 1..100.
    if (lower < -1 || lower > 99) {
      throw new DiffusionException("Lower queue threshold " + lower
          + " Invalid");
    }
    if (upper < -1 || upper == 0 || upper > 100) {
      throw new DiffusionException("Upper queue threshold " + upper
          + " Invalid");
    }
    // Upper -1 is below every valid lower value except -1. A lower threshold can therefore only be
    // enabled together with an upper one.
    if (lower != -1 && lower >= upper) {
      throw new DiffusionException(
          "Lower queue threshold must be lower than upper");
    }
  }

  /**
   * Set the maximum queue size thresholds.
   * The thresholds at which the client or publisher is notified about the
   * queue status. Both values must be valid (@see validateThresholds()).
   *
   * @param lower The lower queue threshold in the range {0..99}, or -1.
   *   (Must be less than the upper threshold).
   * @param upper The upper queue threshold in the range {1..100}, or -1.
   * @exception DiffusionException if a threshold is invalid
   */
  public final void setThresholds(int lower, int upper)
      throws DiffusionException {
    validateThresholds(lower, upper);
    theLowerThresholdPercentage = lower;
    theUpperThresholdPercentage = upper;
    calculateThresholds();
  }

  /** Recalulate the thresholds after a Queue Size change */
  private void calculateThresholds() {
    if (theMaximumQueueSize == -1) {
      // Unbounded, no thresholds
      theLowerThreshold = -1;
      theUpperThreshold = -1;
      // Clearing the breached flag stops poll() looking for a lower-threshold crossing once the
      // queue is unbounded.
      theUpperThresholdBreached = false;
    } else {
      if (theLowerThresholdPercentage == -1) {
        // Switch off lower threshold event
        theLowerThreshold = -1;
      } else {
        // Integer division truncates. For example, a maximum of 50 at 15% gives a lower threshold
        // of 7.
        theLowerThreshold = (theMaximumQueueSize * theLowerThresholdPercentage)
            / 100;
      }
      if (theUpperThresholdPercentage == -1) {
        theUpperThreshold = -1;
      } else {
        theUpperThreshold = (theMaximumQueueSize
            * theUpperThresholdPercentage) / 100;
        // On small queues the percentage can truncate to 0, for example a maximum of 3 at 10%.
        // checkThreshold ignores 0, so the maximum is used instead so the event can still fire.
        if (theUpperThreshold == 0) {
          // Always set an upper threshold
          theUpperThreshold = theMaximumQueueSize;
        }
      }
    }
  }

  /**
   * @return the lower queue threshold percentage
   */
  public final int getLowerThreshold() {
    return theLowerThresholdPercentage;
  }

  /**
   * @return the upper queue threshold percentage
   */
  public final int getUpperThreshold() {
    return theUpperThresholdPercentage;
  }

  /**
   * @return true if this queue is bounded
   */
  public final boolean isBounded() {
    return theMaximumQueueSize != -1;
  }

  /**
   * @return true if this queue will conflate
   */
  public final boolean isConflating() {
    return thisIsConflating;
  }

  /**
   * Set whether or not this queue will conflate.
   *
   * @param conflate if true, queue will conflate
   */
  public final void setConflation(boolean conflate) {
    thisIsConflating = conflate;
  }

  /**
   * @param reset if true, reset (set to 0) the conflation count
   * @return the number of conflations since startup (or was reset)
   */
  public final long getConflationCount(boolean reset) {
    if (reset) {
      // getAndSet returns the count and resets it in one step, so no conflation is lost between
      // the read and the reset.
      return theConflationCount.getAndSet(0);
    }
    return theConflationCount.get();
  }

  /**
   * Set whether or not this queue will auto fragment.
   *
   * @param autoFragmenting If true, messages will be fragmented if required.
   */
  public final void setAutoFragmenting(boolean autoFragmenting) {
    thisIsAutoFragmenting = autoFragmenting;
  }

  /**
   * @return if this queue auto fragments
   */
  public final boolean isAutoFragmenting() {
    return thisIsAutoFragmenting;
  }

  /**
   * Add a throttler to this queue.
   *
   * @param throttler the throttler to associate with this queue.
   */
  public final synchronized void setThrottler(Throttler throttler) {
    theThrottler = throttler;
  }

  /**
   * Return the throttler associated with this queue, if any.
   *
   * @return the throttler associated with this queue, null if none.
   */
  public final synchronized Throttler getThrottler() {
    return theThrottler;
  }

  /**
   * @return true if this queue is throttled
   */
  public final boolean isThrottled() {
    return theThrottler != null;
  }

  /**
   * Set the maximum queue size.
   *
   * @param maximumQueueSize The maximum queue size; -1, zero or negative
   *                         for unbounded.
   */
  public final void setMaximumQueueSize(int maximumQueueSize) {
    if (maximumQueueSize == -1 || maximumQueueSize > 0) {
      theMaximumQueueSize = maximumQueueSize;
    } else if (maximumQueueSize <= 0) {
      // Zero or negative is unbounded
      theMaximumQueueSize = -1;
    }
    calculateThresholds();
  }

  /**
   * Remove elements from this queue, based on a selector.
   *
   * @param selector filter to determine which messages will be removed.
   * @return the number of messages removed
   */
  public final int remove(MessageSelector selector) {
    return theQueue.remove(selector);
  }

  /**
   * Extend the queue size to newMaximum, if not already extended.
   *
   * Client Queues are not usually bounded or extended: this is designed
   * to support Publisher Connection's where, under certain conditions, the
   * queue is increased to handle an increased rate of incoming messages.
   *
   * @param newMaximum the extended maximum queue size. Can be set to -1 for
   *   unbounded. Must be greater than the current size if bounded.
   * @return true  if the queue is extended, false otherwise.
   */
  public final synchronized boolean extend(int newMaximum) {

    // theExtendedLowerLimit stays above 0 after contract() until poll() restores the old maximum.
    // Extension is refused during that window as well.
    if (thisIsInExtendedMode || theExtendedLowerLimit > 0) {
      // Already extended or extending
      return false;
    }

    if (!isBounded()) {
      // Cannot extend an unbounded queue
      return false;
    }

    int currentMaximum = getMaximumQueueSize();

    // -1 asks for an unbounded queue. Otherwise the new maximum must be strictly larger than the
    // current one.
    if (!(newMaximum == -1 || newMaximum > currentMaximum)) {
      return false;
    }

    // The lower limit is taken before setMaximumQueueSize recalculates thresholds, so it reflects
    // the old maximum. For example, a maximum of 100 with an upper threshold of 90% gives 90; with
    // no upper threshold, 80% gives 80.
    if (theUpperThreshold != -1) {
      // Set the extended lower limit to the upper threshold
      theExtendedLowerLimit = theUpperThreshold;
    } else {
      // default to 80%
      theExtendedLowerLimit = (currentMaximum * 80) / 100;
    }

    setMaximumQueueSize(newMaximum);

    // The old maximum is kept so poll() can restore it after contract().
    theExtendedPreviousMaximum = currentMaximum;
    thisIsInExtendedMode = true;
    return true;
  }

  /**
   * Leave extended mode. The previous maximum is restored by poll() once
   * the queue size drops below the extended lower limit.
   */
  public final synchronized void contract() {
    // This only clears the flag. The maximum stays extended until poll() sees the size below
    // theExtendedLowerLimit.
    thisIsInExtendedMode = false;
  }

  /**
   * Return the size of the queue.
   *
   * @return the number of messages on this queue.
   */
  public final int size() {
    return theQueue.size();
  }

  /**
   * Return whether the queue is empty.
   *
   * @return true if empty, false otherwise.
   */
  public final boolean isEmpty() {
    return theQueue.isEmpty();
  }

  /**
   * Return whether the queue has messages that may be taken now.
   *
   * @return true if not empty and not throttled.
   */
  public final boolean hasAvailableMessages() {
    if (theQueue.isEmpty()) {
      return false;
    }

    // If there are messages, but the throttler says not to send, indicate
    // so
    if (theThrottler != null && theThrottler.isThrottled()) {
      return false;
    }

    return true;
  }

  /**
   * Clear queue.
   */
  public final void clear() {
    theQueue.clear();

    // Reset the string since it may no longer contain the correct Session #
    theToString = null;
  }

  /**
   * Poll for the next message on the queue, honouring a throttler.
   *
   * @return Next element of the queue.
   */
  public final MessageImpl poll() {
    if (theQueue.isEmpty()) {
      return null;
    }

    boolean notifyLower = false;
    MessageImpl message = null;
    // When the throttler declines, null is returned even though messages are waiting, and no
    // extension or threshold state changes.
    if (theThrottler == null || theThrottler.wantsNextMessage()) {
      message = theQueue.poll();

      // The previous maximum is restored only after contract() has been called and the queue has
      // drained below the limit.
      if (theExtendedLowerLimit > 0 && !thisIsInExtendedMode) {
        int queueSize = theQueue.size();
        if (queueSize < theExtendedLowerLimit) {
          // If the queue drops below this, contract back to the previous
          // set size
          setMaximumQueueSize(theExtendedPreviousMaximum);
          theExtendedLowerLimit = 0;
          theExtendedPreviousMaximum = 0;
        }
      }

      if (theUpperThresholdBreached) {
        int queueSize = theQueue.size();
        // The lower check uses at-or-below, so a drop past the value through remove() or clear()
        // is seen at the next poll.
        if (theLowerThreshold > -1) {
          // Is there a lower threshold specified ?
          if (queueSize <= theLowerThreshold) {
            // Notify once the state has been updated
            notifyLower = true;
            theUpperThresholdBreached = false;
          }
        } else if (queueSize == theUpperThreshold) {
          theUpperThresholdBreached = false;
        }
      }
    }

    if (notifyLower) {
      notifyLowerThreshold(theLowerThreshold);
    }

    return message;
  }

  /**
   * Inspect next element of this queue.
   *
   * @return the next element of this queue, if any, otherwise null.
   */
  public final MessageImpl peek() {
    return theQueue.peek();
  }

  /**
   * Put a message, typically one that has failed to be sent, back on the front
   * of the expedited queue.
   *
   * @param message The message to requeue
   */
  public final void requeue(MessageImpl message) {
    assert message != null;
    // Requeued messages must already be locked. This is only checked when assertions are enabled.
    assert message.isLocked();
    theQueue.requeue(message);
  }

  /**
   * Carry out the appropriate queuing according to the message type.
   * Throw a MessageQueueLimitException if the message to be queued
   * represents a limit on the queue that has been reached (queue size or
   * message size).
   *
   * @param message The Message to queue. This should be a subclassed message
   * such as a TopicMessageImpl, if that is the real type.
   * @param priority the priority to assign to the message
   * @return true if the message was queued (or conflated or fragmented),
   * false if it was ignored or filtered out.
   * @throws MessageQueueLimitException If the queue limit is exceeded.
   */
  public final boolean queueMessage(
      Message message,
      MessagePriority priority) throws MessageQueueLimitException {

    if (message == null) {
      // This is not expected to happen, but just in case ...
      if (LOG.isTraceEnabled()) {
        LOG.trace("{} : attempt to queue null message - ignored", this);
      }
      return false;
    }
    // Callers must pass a locked MessageImpl. The cast and the assertion both depend on that.
    assert ((MessageImpl) message).isLocked();

    TopicMessageImpl topicMessage;
    if (message.isTopicMessage()) {
      topicMessage = (TopicMessageImpl) message;
      // Apply any message filters
      topicMessage = filter(topicMessage);
      if (topicMessage == null) {
        return false;
      }

      // Messages that need an ack are never fragmented and always go through the normal queueing
      // path.
      if (!topicMessage.isAckRequired()) {
        // Check for fragmenting before the message is fully serialised
        // roughly check if the message size is too large, and? If so,
        // fragment
        autoFragment(topicMessage);

        try {
          if (topicMessage.requiresFragmentation()) {
            if (fragmentMessage(topicMessage, priority)) {
              return true;
            }
          }
        } catch (MessageException ex) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unexpected fragmentation Error when queueing message",
                ex);
          }
          // A fragmentation failure is reported as a queue limit exception with a limit of 0, and
          // the original cause is only logged at debug level.
          throw new MessageQueueLimitException("Unexpected fragmentation"
              + " Error when queueing message", 0);
        }
        // A message already fragmented is sent as fragments by a sender rather than being placed
        // on this queue.
        if (topicMessage.hasBeenFragmented()) {
          // Start the message sending system to send the fragments
          createFragmentedMessageSender(
              topicMessage,
              priority).start();
          return true;
        }
      }

      // Check this message is still ok to be queued (because the queue could
      // have changed since it was filtered ..
      if (!topicMessageQueueCheck(topicMessage)) {
        return false;
      }

      // * Add (or conflate) onto queue here ...
      boolean conflated = offer(topicMessage, priority);

      if (LOG.isTraceEnabled()) {
        LOG.trace("{}: queued {}({})", this,
            conflated ? "(conflated) " : "",
            message.toString(thisIsLoggingMessageData));
      }

    } else {
      // Just queue it.
      offer((MessageImpl) message, priority);

      if (LOG.isTraceEnabled()) {
        LOG.trace("{}: queued {}({})", this, "",
            message.toString(thisIsLoggingMessageData));
      }
    }
    return true;
  }

  /**
   * Carrying out any necessary checks on topic message (e.g. is this topic
   * subscribed to, or is a connector still present) before queueing.
   * Default return is always true.
   *
   * @param topicMessage to check.
   * @return true if the Server/Connection code is still happy with this
   *         topic message being queued.
   */
  protected boolean topicMessageQueueCheck(TopicMessageImpl topicMessage) {
    // Subclasses override this to refuse a message whose topic or connection state has changed
    // since filtering.
    return true;
  }

  /**
   * If necessary, fragment the message based on the client and topic settings
   * and the server maximum message size.
   *
   * @param message to fragment
   */
  private void autoFragment(TopicMessageImpl message) {
    if (!isAutoFragmenting()) {
      // Not autofragmenting
      return;
    }
    int size = message.size();

    // An explicit fragment size replaces the whole message size in the comparison below.
    if (message.getFragmentSize() != -1) {
      // Auto fragment to fragment size
      size = message.getFragmentSize();
    }

    if (size > getMaximumMessageSize()) {
      // Only auto fragment as necessary to the maximum message size
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_AUTO_FRAGMENTATION_WARNING"),
            getMaximumMessageSize());
      }
      // Fragment to 80% of the maximum message size
      try {
        // For example, a maximum message size of 1000 gives fragments of 800. A MessageException
        // from setFragmentSize is ignored and the message keeps its previous fragment size.
        size = (int) (getMaximumMessageSize() * 0.8f);
        message.setFragmentSize(size);
      } catch (MessageException ignore) {
      }
    }
  }

  /**
   * @param message the message to fragment, if appropriate.
   * @param priority the priority to assign to the message
   * @return true if the message was fragmented
   * @throws MessageException if fragmentation isn't allowed
   *         @see #autoFragment(TopicMessageImpl message)
   */
  private boolean fragmentMessage(
      TopicMessageImpl message,
      MessagePriority priority) throws MessageException {

    int fragmentCount = message.fragment();
    if (fragmentCount > 0) {
      // Start the message sending system to send the fragments
      createFragmentedMessageSender(message, priority).start();
      if (LOG.isTraceEnabled()) {
        LOG.trace("{} queued (as {} fragments): {}", this,
            Integer.valueOf(fragmentCount),
            message.toString(thisIsLoggingMessageData));
      }
      return true;
    }
    return false;
  }

  /**
   * @param message to queue
   * @param priority of the message
   * @return true if conflation occurred
   * @throws MessageQueueLimitException If the bound on the queue is
   *         exceeded.
   */
  private final boolean offer(MessageImpl message, MessagePriority priority)
      throws MessageQueueLimitException {
    assert message != null;

    // Don't add to the queue if the message size is too large
    checkMaximumMessageSize(message);

    // On this path the message is already in the queue, and the threshold check has run, before
    // the bound is checked. A limit exception therefore leaves the message queued.
    if (thisIsConflating && message.canConflate()) {
      if (theQueue.conflate(message, priority)) {
        // conflated
        theConflationCount.getAndIncrement();
        return true;
      }

      // Need to check for largest queue size & threshold
      updateQueueSizeAndNotifyThreshold();
      // New message added, check for bound exceeded
      checkBoundExceeded(theQueue.size());

      return false;
    }
    // Checking size + 1 before the offer lets a full queue reject the message without changing its
    // contents.
    checkBoundExceeded(theQueue.size() + 1);
    theQueue.offer(message, priority);
    updateQueueSizeAndNotifyThreshold();
    return false;
  }


  /**
   * Update the largest size of the queue anytime the queue size increases,
   * so a record can be kept of it.
   *
   * @throws MessageQueueLimitException if a threshold is reached so that
   *            the session maximum size is reached.
   */
  private void updateQueueSizeAndNotifyThreshold()
      throws MessageQueueLimitException {
    int newSize = theQueue.size();

    // Only ever raised, so this records the peak size since the queue was created.
    if (newSize > theLargestQueueSize) {
      theLargestQueueSize = newSize;
    }

    // Piggyback off the check for the size increase
    checkThreshold(newSize);
  }

  /**
   * Check whether a queue bound has been exceeded if the size of the queue is
   * increased by the new message.
   *
   * @param newSize the size of the new queue under consideration
   * @throws MessageQueueLimitException if the bound has been exceeded
   */
  private void checkBoundExceeded(int newSize)
      throws MessageQueueLimitException {
    if (isBounded() && newSize > theMaximumQueueSize) {
      throw new MessageQueueLimitException("Message Queue Limit of "
          + theMaximumQueueSize + " reached for " + this, theMaximumQueueSize);
    }
  }

  /**
   * Check if the new queue size triggers a threshold boundary. If so, notify
   * the associated connection.
   *
   * @param newSize the size of the new queue under consideration.
   */
  private void checkThreshold(int newSize) {
    // This will only notify the upper threshold and not the lower
    if (isBounded() && theUpperThreshold > 0 && newSize
        == theUpperThreshold) {
      // Mark the threshold as reached and notify.
      theUpperThresholdBreached = true;
      // The upper event fires only when the size lands exactly on the threshold. Offers add one
      // message at a time, and a conflation leaves the size unchanged without reaching this check.
      notifyUpperThreshold(newSize);
    }
  }

  /**
   * If the queue hasn't been told not to check (based on the configuration
   * setting) then check if the message is too large to be queued and
   * throw an exception if it is.
   *
   *
   * @param message to check.
   * @throws MessageQueueLimitException where the message is too large.
   */
  private void checkMaximumMessageSize(MessageImpl message)
      throws MessageQueueLimitException {

    // Must be less than or equal to 0 if no size check on the queue.
    if (theMaximumMessageSize > 0) {
      // The whole message size is compared, not its fragment size.
      if (message.size() > theMaximumMessageSize) {
        String messageFormat =
            I18nUtils.getText("QUEUES_MESSAGE_TOO_LARGE_TO_QUEUE");
        if (LOG.isWarnEnabled()) {
          LOG.warn(messageFormat, message.size(), this, theMaximumMessageSize);
        }
        // The same format and arguments are used for the warning and for the exception text.
        FormattingTuple errorMessage =
            MessageFormatter.format(messageFormat, new Object[] {
                message.size(), this, theMaximumMessageSize});
        throw new MessageQueueLimitException(errorMessage.getMessage(),
            theMaximumMessageSize);
      }
    }
  }

  /**
   * Abstract method used to notify the client/publisher if the lower threshold
   * has been breached.
   *
   * @param threshold that has been exceeded.
   */
  protected abstract void notifyLowerThreshold(int threshold);

  /**
   * Abstract method used to notify the client/publisher if the upper threshold
   * has been exceeded.
   *
   * @param threshold that has been exceeded.
   */
  protected abstract void notifyUpperThreshold(int threshold);


  /**
   * @param message given message to fragment
   * @param priority the priority to assign to the message
   * @return a FragmentedMessageSender that can send all the fragments for
   *         the message.
   */
  protected abstract FragmentedMessageSender createFragmentedMessageSender(
      TopicMessageImpl message,
      MessagePriority priority);

  /**
   * Add a message filter for the given topic.
   *
   * @param topic the topic the filter applies to
   * @param filter the filter to add
   * @throws TopicInvalidException if the topic is invalid
   */
  public final synchronized void addMessageFilter(
      String topic,
      MessageFilter filter) throws TopicInvalidException {
    boolean created = false;
    if (theQueueMessageFilters == null) {
      // Need to create it
      theQueueMessageFilters = new MessageFilters();
      // The created flag lets a failed first add discard the new empty filter set. A set that
      // already existed is kept.
      created = true;
    }
    try {
      theQueueMessageFilters.addFilter(topic, filter);
    } catch (TopicInvalidException ex) {
      // Failed, get rid of the object (if it was created)
      if (created) {
        theQueueMessageFilters = null;
      }
      throw ex;
    }
  }

  /**
   * Remove a message filter.
   *
   * @param filter the filter to remove
   * @return true if the filter was removed
   */
  public final synchronized boolean removeMessageFilter(MessageFilter filter) {
    boolean removed = false;
    if (theQueueMessageFilters != null) {
      removed = theQueueMessageFilters.removeFilter(filter);
      // An empty set is replaced by null, so filter() can skip all filter work.
      if (theQueueMessageFilters.isEmpty()) {
        // Destroy filter if empty (Set back to null)
        theQueueMessageFilters = null;
      }
    }
    return removed;
  }

  /**
   * Call any filters that apply to this message.
   *
   * @param message to filter.
   * @return the message, with filter(s) applied, or null if filtered out.
   */
  private TopicMessageImpl filter(TopicMessageImpl message) {
    // The field is read once, so a removal that sets it to null between the check and the use
    // cannot affect this call.
    MessageFilters filters = theQueueMessageFilters;
    if (filters != null) {
      TopicMessageImpl topicMessage = message;
      // Filter delta messages only (cannot alter entire record)
      if (topicMessage.isDelta()) {
        TopicMessageImpl filteredMessage =
            (TopicMessageImpl) filters.filter(topicMessage);
        if (LOG.isTraceEnabled()) {
          if (filteredMessage != message) {
            // Has been filtered
            LOG.trace("{} filtered {}", this,
                message.toString(thisIsLoggingMessageData));
          }
        }
        // A null result means the message was filtered out, and queueMessage then returns false.
        return filteredMessage;
      }
    }
    return message;
  }

  /**
   * @return the client ID, or null if not connected
   */
  protected abstract String getClientId();

  @Override
  public final String toString() {
    if (theToString == null) {
      String clientId = getClientId();
      // Nothing is cached while there is no client ID, so a call after the ID is known builds the
      // real string.
      if (clientId == null) {
        return "Queue (Unidentified)";
      }
      StringBuilder sb = new StringBuilder(theQueue.getQueueTypeName());
      sb.append(" : ").append(clientId);
      // The cached string is kept until clear() resets it.
      theToString = sb.toString();
    }
    return theToString;
  }
}
