package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementations of this knows how to queue fragments of a split message.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
public abstract class FragmentedMessageSender implements RunnableTask {

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(FragmentedMessageSender.class);

  /**
   * The message to fragment and send.
   */
  private TopicMessageImpl message;

  /**
   * The current priority of the fragments.
   */
  private MessagePriority thePriority;

  /**
   * The time at which the fragmentation message sending was started.
   */
  private long theStartTime;

  /**
   * Set to indicate whether the priority of the message should be increased.
   */
  private boolean thisHasBumpedPriority = false;

  /**
   * The set of fragments to send.
   */
  private List<TopicMessage> fragments;

  /**
   * The index of the next item to read from fragments.
   */
  private int fragmentIndex = 0;

  /**
   * The fragmentation lifecycle configuration.
   */
  private FragmentedMessageLifecycle lifecycle;

  /**
   * Construct.
   *
   * @param message The message to fragment and queue.
   * @param priority The priority to use.
   */
  FragmentedMessageSender(TopicMessageImpl message, MessagePriority priority) {
    this.message = message;
    thePriority = priority;
  }

  /**
   * Start the sendFragment process.
   *
   * @return {@code true} if the sendFragment should proceed; {@code false} otherwise.
   */
  public final boolean start() {
    try {
      // A zero delay runs the task as soon as the thread service allows. If it cannot be
      // scheduled, nothing is sent and the caller gets false.
      ThreadService.schedule(this, 0, TimeUnit.MILLISECONDS);
    } catch (APIException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("MESSAGE_UNABLE_TO_SCHEDULE_FRAGMENT_SENDING"), ex);
      }
      return false;
    }
    return true;
  }

  /**
   * Invoked by the thread service to execute delayed message sending.
   *
   * @see Runnable#run()
   */
  @Override
  public final void run() {
    // A zero start time marks the first run. Every later run comes from this task rescheduling
    // itself, so the fragment list and lifecycle are captured only once.
    if (theStartTime == 0) {
      initializeFragmentation();
    }

    try {
      resume();
    } catch (MessageQueueLimitException ex) {
      // A queue limit ends this run. No further run is scheduled here, so any remaining fragments
      // are left to the subclass handler.
      handleMessageQueueLimitReached(ex);
    }
  }

  /**
   * Initialise variables required to send a fragmented message.
   */
  private void initializeFragmentation() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Preparing fragmented message sender");
    }
    theStartTime = System.currentTimeMillis();
    // This sends from a copy, so nulling sent entries never touches the message's own fragment
    // list.
    fragments = new ArrayList<>(message.getFragments());
    lifecycle = message.getFragmentedMessageLifecycle();
    // The message reference is dropped once its fragments and lifecycle are taken, so the sender
    // no longer holds the whole message.
    message = null;
  }

  /**
   * Resume sending of a fragmented message.
   *
   * <p>If there's more messages to put on the queue, schedule this method to run after the configured delay.
   */
  private void resume() throws MessageQueueLimitException {
    // With a positive delay, each run sends at most one fragment and then reschedules itself. With
    // zero or less, every fragment is sent in one loop on this thread.
    if (lifecycle.getSendingDelay() > 0) {
      try {
        if (processNextFragment()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Will send next fragment in {}ms", lifecycle.getSendingDelay());
          }

          ThreadService.schedule(this, lifecycle.getSendingDelay(), TimeUnit.MILLISECONDS);
        }
      } catch (APIException ex) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("MESSAGE_FRAGMENT_SCHEDULING_FAILED"), ex);
        }
      }

      return;
    }

    // This stops when the fragments run out, when doSendFragment returns false, or when the age
    // limit cancels the message.
    while (processNextFragment()) {
      //Do nothing.
    }
  }

  /**
   * Process the next fragment of the message, if there is one.
   *
   * @return {@code true} if there are more fragments to process; {@code false} if otherwise.
   */
  private boolean processNextFragment() throws MessageQueueLimitException {
    if (fragmentIndex >= fragments.size()) {
      return false;
    }

    // The index advances and the slot is cleared before sending. A fragment is therefore taken
    // once only, even if doSendFragment throws.
    TopicMessageImpl fragment = (TopicMessageImpl) fragments.set(fragmentIndex++, null);
    String correlationId = fragment.getCorrelationId();

    // A maximum age of zero or less disables the check. Age is measured from the first run, not
    // from construction. For example, started at 1000 with a maximum age of 5000, a fragment taken
    // at 7000 (6000 elapsed) is not sent and the message is cancelled.
    if (lifecycle.getMaximumAge() > 0 && System.currentTimeMillis() - theStartTime > lifecycle.getMaximumAge()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("MESSAGE_FRAGMENT_TOO_LONG_SENDING"), correlationId);
      }

      try {
        cancel(new CancelFragmentedMessage(correlationId));
      } catch (MessageException ex) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("MESSAGE_FRAGMENT_CANCELLATION_FAILURE"), ex);
        }
      }

      return false;
    }

    // The priority is raised at most once, and Long.MAX_VALUE disables it. NORMAL is tested before
    // LOW so that LOW rises one step only; swapping the two tests would take LOW straight to HIGH.
    // HIGH is left unchanged.
    if (!thisHasBumpedPriority
        && lifecycle.getPriorityBumpTime() != Long.MAX_VALUE
        && System.currentTimeMillis() - theStartTime > lifecycle.getPriorityBumpTime()) {
      thisHasBumpedPriority = true;

      if (thePriority == MessagePriority.NORMAL) {
        thePriority = MessagePriority.HIGH;
      }

      if (thePriority == MessagePriority.LOW) {
        thePriority = MessagePriority.NORMAL;
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Fragmented message priority changed to {}", thePriority);
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Sending fragment");
    }

    // This returns false after the last fragment, so no empty run is scheduled.
    return doSendFragment(fragment, thePriority) && fragmentIndex < fragments.size();
  }

  /**
   * Send a message fragment.
   *
   * @param fragment The fragment to send.
   * @param priority The priority to use for sending.
   * @return {@code true} if messages should continue to be sent; {@code false} if messages should no longer be sent.
   * @throws MessageQueueLimitException If the message queue limit has been reached.
   */
  abstract boolean doSendFragment(TopicMessage fragment, MessagePriority priority)
      throws MessageQueueLimitException;

  /**
   * Cancel the message.
   *
   * @param cancellation The cancellation message
   * @throws MessageQueueLimitException If the message queue limit has been reached.
   */
  abstract void cancel(CancelFragmentedMessage cancellation)
      throws MessageQueueLimitException;

  /**
   * Invoked when a {@link MessageQueueLimitException} is encountered.
   *
   * @param ex The exception.
   */
  abstract void handleMessageQueueLimitReached(MessageQueueLimitException ex);
}
