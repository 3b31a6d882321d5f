/*
 * Sends a topic message's fragments, either all at once on the calling thread or one per scheduled
 * run when the lifecycle sets a sending delay. start copies the fragments and lifecycle from the
 * message, then runs or schedules itself. Each step takes the next fragment, cancels everything
 * once the maximum age is exceeded, raises priority once after the bump time, and hands the
 * fragment to a subclass hook. Subclasses supply the sending, cancelling and queue-limit handling.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a group of fragmented messages according to the settings in the fragmented message
 * object.
 */
public abstract class FragmentedMessageSender implements RunnableTask {

    private static final Logger LOG = LoggerFactory.getLogger(FragmentedMessageSender.class);

    private TopicMessageImpl message;

    private MessagePriority thePriority;
    /**
     * Stays zero until the first run, then holds that run's wall-clock time; the age and bump
     * checks measure from it.
     */
    private long theStartTime;
    private boolean thisHasBumpedPriority = false;

    /**
     * A copy of the fragments in which each slot is nulled once taken, so sent fragments are not
     * held here.
     */
    private List<TopicMessage> fragments;
    private int fragmentIndex = 0;
    private FragmentedMessageLifecycle lifecycle;

    /**
     * Constructor
     *
     * @param message
     * @param priority
     */
    FragmentedMessageSender(TopicMessageImpl message, MessagePriority priority) {
        this.message = message;
        this.thePriority = priority;
    }

    /**
     * Kick off the sending procedure.
     * @return true if successful
     */
    public final boolean start() {

        // Must come first, because lifecycle is null until it runs.
        initializeFragmentation();

        if(lifecycle.getSendingDelay() > 0) {
            try {
                // Even the first fragment goes to a scheduler thread, so start returns before
                // anything is sent; a scheduling failure returns false with nothing sent.
                ThreadService.schedule(this, 0L, TimeUnit.MILLISECONDS);
            } catch (APIException ex) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("MESSAGE_UNABLE_TO_SCHEDULE_FRAGMENT_SENDING"), ex);
                }

                return false;
            }
        } else {
            run();
        }

        return true;
    }

    @Override
    public final void run() {

        if(theStartTime == 0L) { // first run
            theStartTime = System.currentTimeMillis();
        }

        try {
            resume();
        } catch (MessageQueueLimitException ex) {
            // A full queue ends this run before any reschedule, so the remaining fragments are
            // left unsent.
            handleMessageQueueLimitReached(ex);
        }
    }

    private void initializeFragmentation() {
        if(LOG.isTraceEnabled()) {
            LOG.trace("Preparing fragmented message sender");
        }

        fragments = new ArrayList<>(message.getFragments());
        lifecycle = message.getFragmentedMessageLifecycle();

        // we won't need the message from here, only the fragments.
        // ensure it is marked for grabage collection.
        message = null;
    }

    private void resume() throws MessageQueueLimitException {

        if(lifecycle.getSendingDelay() > 0) {
            try {
                if(processNextFragment()) {
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("Will send next fragment in {}ms", lifecycle.getSendingDelay());
                    }

                    // Sends one fragment per run and reschedules only while more remain; e.g. a
                    // 100ms delay with 3 fragments sends at about 0, 100 and 200ms.
                    ThreadService.schedule(this, lifecycle.getSendingDelay(), TimeUnit.MILLISECONDS);
                }
            } catch (APIException ex) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("MESSAGE_FRAGMENT_SCHEDULING_FAILED"), ex);
                }
            }
        } else {
            // no delay: send all remaining fragments immediately
            while (processNextFragment());
        }
    }

    private boolean processNextFragment() throws MessageQueueLimitException {

        if(isDone()) {
            return false;
        }

        // Takes the fragment, clears its slot and advances the index in one step, so a fragment
        // rejected below is dropped and not retried.
        final TopicMessageImpl fragment = (TopicMessageImpl) fragments.set(fragmentIndex++, null);
        final String correlationId = fragment.getCorrelationId();

        if(correlationId == null) {
            throw new IllegalArgumentException("Correlation id cannot be null");
        }

        // if sending has exceeded the maximum age then send a cancel and halt altogether.
        if(lifecycle.getMaximumAge() > 0L &&
           System.currentTimeMillis() - theStartTime > lifecycle.getMaximumAge()) {
           if(LOG.isWarnEnabled()) {
               LOG.warn(I18nUtils.getText("MESSAGE_FRAGMENT_TOO_LONG_SENDING"), correlationId);
           }
           // Exceeding the age cancels the whole message and ends sending; e.g. a maximum age of
           // 5000ms with 6000ms elapsed cancels, while a maximum age of 0 disables the check.
           cancel(new CancelFragmentedMessage(correlationId));
           return false;
        }

        // check if we need to bump priority
        if(!thisHasBumpedPriority &&
            lifecycle.getPriorityBumpTime() != Long.MAX_VALUE &&
            System.currentTimeMillis() - theStartTime > lifecycle.getPriorityBumpTime()) {

            // NORMAL is tested before LOW so one bump moves priority a single step; in the other
            // order LOW would become NORMAL and then HIGH. HIGH stays as it is.
            thisHasBumpedPriority = true;
            if(thePriority == MessagePriority.NORMAL) {
                thePriority = MessagePriority.HIGH;
            }
            if(thePriority == MessagePriority.LOW) {
                thePriority = MessagePriority.NORMAL;
            }

            LOG.debug("Fragmented message priority changed to {}", thePriority);
        }

        LOG.debug("Sending fragment");
        // A false from the subclass stops sending in both modes, as does reaching the last
        // fragment.
        return doSendFragment(fragment, thePriority) && fragmentIndex < fragments.size();
    }

    /**
     * @return whether processing of this fragmented message is complete
     */
    public boolean isDone() {
        return fragmentIndex >= fragments.size();
    }

    abstract boolean doSendFragment(TopicMessage fragment, MessagePriority priority) throws MessageQueueLimitException;
    abstract void cancel(CancelFragmentedMessage cancelMessage) throws MessageQueueLimitException;
    abstract void handleMessageQueueLimitReached(MessageQueueLimitException ex);
}
