package com.dortaria.diffusion.api.internal.topic;

/**
 * Interface that should be equipped with the state necessary to work out when a
 * topic should be removed.
 */
public interface TopicRemovalMonitor {

    /**
     * A removal monitor that should be used to represent the absence of criteria, used
     * for topics that won't be removed automatically.
     */
    TopicRemovalMonitor NULL_TOPIC_REMOVAL_MONITOR = new TopicRemovalMonitor() {

        @Override
        public boolean isUpdateCriteriaSatisfied(long currentTime) {
            // Throws rather than answering, so removal criteria must never be evaluated for a
            // topic that has no removal policy.
            throw new IllegalStateException(
                "isUpdateCriteriaSatisfied called for null monitor");
        }

        @Override
        public boolean isSubscriptionCriteriaSatisfied(long currentTime) {
            throw new IllegalStateException(
                "isSubscriptionCriteriaSatisfied called for null monitor");
        }

        // A no-op, so update paths can call onUpdate on every topic unconditionally.
        @Override
        public void onUpdate() {
            /* Do nothing */
        }

        // Subscriber changes are discarded, which is why getCurrentNumberOfSubscribers always
        // reports 0.
        @Override
        public void changeSubscriberCount(int numberOfSubscribers) {
        }

        @Override
        public int getSubscriptionsLessThanNumber() {
            // -1 stands for no subscription threshold.
            return -1;
        }

        @Override
        public int getCurrentNumberOfSubscribers() {
            // Always 0, whatever the topic's real subscriber count.
            return 0;
        }
    };

    /**
     * @param currentTime
     *      the current time.
     *
     * @return true if a topic should be removed based on the criteria for updates to the
     *         topic
     */
    boolean isUpdateCriteriaSatisfied(long currentTime);

    /**
     * @param currentTime
     *      the current time.
     *
     * @return true if a topic should be removed based on the criteria for subscriptions to the
     *         topic
     */
    boolean isSubscriptionCriteriaSatisfied(long currentTime);

    /**
     * Calls to this method are used to update time based criteria for certain policies.
     */
    void onUpdate();

    /**
     * @param numberOfSubscribers
     *      the delta update to be applied.
     */
    void changeSubscriberCount(int numberOfSubscribers);

    /**
     * @return the current number of subscribers.
     */
    int getCurrentNumberOfSubscribers();

    /**
     * @return the number of subscriptions to be satisfied.
     */
    int getSubscriptionsLessThanNumber();
}
