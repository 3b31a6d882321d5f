/*
 * Tracks, for one topic, whether its removal conditions on subscriber count and on update
 * inactivity are met. For each condition the policy supplies, the constructor builds a real
 * monitor; for each one it does not, it uses a null monitor whose isSatisfied throws, so callers
 * must only ask about conditions that exist. Both real monitors extend AbstractMonitorImpl. It
 * holds an absolute "after" time, before which no condition is satisfied, and a last-updated
 * timestamp written with lazySet. changeSubscriberCount adjusts the count by compare-and-set and
 * feeds the new total to the subscription monitor, and onUpdate refreshes the update monitor.
 */
package com.dortaria.diffusion.topics.removal;

import static com.dortaria.diffusion.time.SystemTime.currentTimeMillis;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy.NoUpdates;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy.SubscriptionsLessThan;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Monitors the criteria for the removal of a topic.
 */
@Immutable
final class TopicRemovalMonitorImpl implements TopicRemovalMonitor {

    private final SubscriptionMonitor theSubscriptionMonitor;
    private final UpdateMonitor theUpdateMonitor;
    /**
     * Written only through SUBSCRIBER_COUNT_UPDATER, so concurrent deltas are applied atomically.
     */
    private volatile int subscriberCount;

    private static final AtomicIntegerFieldUpdater<TopicRemovalMonitorImpl>
        SUBSCRIBER_COUNT_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(TopicRemovalMonitorImpl.class,
                                             "subscriberCount");

    /**
     * Constructor.
     *
     * @param subscriptionsLessThan condition of subscriptions less than
     * @param subscriptionsLessThanBaseTime base time for subscriptions
     * @param noUpdates condition for no updates
     * @param noUpdatesBaseTime base time for no updates
     */
    TopicRemovalMonitorImpl(SubscriptionsLessThan subscriptionsLessThan,
                            long subscriptionsLessThanBaseTime,
                            NoUpdates noUpdates,
                            long noUpdatesBaseTime) {

        // A null condition means the policy has no subscription rule.
        if (subscriptionsLessThan != null) {
            theSubscriptionMonitor =
                new SubscriptionMonitorImpl(subscriptionsLessThan,
                                            subscriptionsLessThanBaseTime);
        }
        else {
            theSubscriptionMonitor = NULL_SUBSCRIPTION_MONITOR;
        }
        if (noUpdates != null) {
            theUpdateMonitor = new UpdateMonitorImpl(noUpdates, noUpdatesBaseTime);
        }
        else {
            theUpdateMonitor = NULL_UPDATE_MONITOR;
        }
    }

    @Override
    public boolean isUpdateCriteriaSatisfied(long currentTime) {
        return theUpdateMonitor.isSatisfied(currentTime);
    }

    @Override
    public boolean isSubscriptionCriteriaSatisfied(long currentTime) {
        return theSubscriptionMonitor.isSatisfied(currentTime);
    }

    @Override
    public void onUpdate() {
        theUpdateMonitor.update();
    }

    @Override
    public void changeSubscriberCount(int delta) {
        // Retries until the compare-and-set wins, so no concurrent delta is lost. From count 2
        // with delta -1, next is 1 and that value is passed to the monitor.
        int current, next;
        do {
            current = subscriberCount;
            next = current + delta;
        }
        while (!SUBSCRIBER_COUNT_UPDATER.compareAndSet(this, current, next));
        theSubscriptionMonitor.update(next);
    }

    @Override
    public int getCurrentNumberOfSubscribers() {
        return subscriberCount;
    }

    @Override
    public int getSubscriptionsLessThanNumber() {
        return theSubscriptionMonitor.getSubscriptionsLessThanNumber();
    }

    private interface SubscriptionMonitor {

        void update(int numberOfSubscribers);
        boolean isSatisfied(long currentTime);
        int getSubscriptionsLessThanNumber();
    }

    private abstract static class AbstractMonitorImpl{

        /**
         * An absolute time in milliseconds, not a duration.
         */
        private final long theAfterTime;
        private volatile long theLastUpdatedTime;

        private static final AtomicLongFieldUpdater<AbstractMonitorImpl>
            LAST_UPDATED = AtomicLongFieldUpdater.newUpdater(
                    AbstractMonitorImpl.class, "theLastUpdatedTime");

        protected AbstractMonitorImpl(long afterMillis, long baseTime) {
            // A base time of 0 means "start from now". With afterMillis 1000 and now T, the after
            // time is T + 1000; with baseTime 5000 it is 6000.
            if (baseTime == 0) {
                theAfterTime = currentTimeMillis() + afterMillis;
            }
            else {
                theAfterTime = baseTime + afterMillis;
            }
            // Starting at the after time means the "for" period is counted from the end of the
            // after period even if update is never called.
            theLastUpdatedTime = theAfterTime;
        }

        /**
         * Strictly later; at exactly the after time the condition is not yet met.
         */
        protected final boolean isAfterSatisfied(long time){
            return time > theAfterTime;
        }

        protected final long getLastUpdated(){
            return theLastUpdatedTime;
        }

        protected final void setLastUpdated(long time){
            // lazySet is an ordered write without a full fence, so other threads may see the new
            // value slightly later.
            LAST_UPDATED.lazySet(this, time);
        }
    }

    @ThreadSafe
    private static final class SubscriptionMonitorImpl
        extends AbstractMonitorImpl
        implements SubscriptionMonitor {

        private final SubscriptionsLessThan theCondition;

        private SubscriptionMonitorImpl(SubscriptionsLessThan condition, long baseTime) {
            super(condition.getAfterMillis(), baseTime);
            this.theCondition = condition;
        }

        @Override
        public void update(int numberOfSubscribers) {
            // 0 means "not below the threshold". The first drop below records the current time,
            // and further drops keep that time; a count at or above the threshold clears it.
            if (numberOfSubscribers < theCondition.getNumber()) {
                if (getLastUpdated() == 0) {
                    setLastUpdated(currentTimeMillis());
                }
            }
            else {
                setLastUpdated(0);
            }
        }

        @Override
        public boolean isSatisfied(long currentTime){
            // With forMillis 60000 and last-updated 10000, currentTime 70001 gives true. A
            // last-updated of 0 always gives false.
            if (isAfterSatisfied(currentTime)) {
                long lastUpdated = getLastUpdated();
                return lastUpdated != 0
                    && currentTime > lastUpdated + theCondition.getForMillis();
            }
            return false;
        }

        @Override
        public int getSubscriptionsLessThanNumber() {
            return theCondition.getNumber();
        }
    }

    private interface UpdateMonitor{
        void update();
        boolean isSatisfied(long currentTime);
    }

    @ThreadSafe
    private static final class UpdateMonitorImpl
        extends AbstractMonitorImpl
        implements UpdateMonitor {

        private final long theForMillis;

        private UpdateMonitorImpl(NoUpdates condition, long baseTime) {
            super(condition.getAfterMillis(), baseTime);
            this.theForMillis = condition.getForMillis();
        }

        @Override
        public void update() {
            // Updates made before the after time are ignored, so last-updated stays at the after
            // time.
            long currentTime = currentTimeMillis();
            if (isAfterSatisfied(currentTime)) {
                setLastUpdated(currentTime);
            }
        }

        @Override
        public boolean isSatisfied(long currentTime){
            // With after time 1000, forMillis 500 and last update 1200, this first becomes true at
            // currentTime 1701.
            return
                isAfterSatisfied(currentTime)
                && (getLastUpdated() + theForMillis < currentTime);
        }
    }

    private static final UpdateMonitor NULL_UPDATE_MONITOR = new UpdateMonitor() {

        @Override
        public void update() {
        }

        @Override
        public boolean isSatisfied(long currentTime) {
            // Asking about a condition the policy did not set is treated as an error.
            throw new IllegalStateException("isSatisfied called for null update monitor");
        }
    };

    private static final SubscriptionMonitor NULL_SUBSCRIPTION_MONITOR = new SubscriptionMonitor() {

        @Override
        public void update(int numberOfSubscribers) {
        }

        @Override
        public boolean isSatisfied(long currentTime) {
            throw new IllegalStateException("isSatisfied called for null subscription monitor");
        }

        @Override
        public int getSubscriptionsLessThanNumber() {
            // -1 signals that there is no subscription threshold.
            return -1;
        }
    };
}
