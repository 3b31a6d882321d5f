package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.message.InternalTopicMessage;

/**
 * A factory of message queues.
 */
public interface OutboundMessageQueueFactory {
    /**
     * Create a message queue.
     *
     * @param initialConfiguration the initial queue configuration
     * @param callbacks callbacks from the created queue
     * @return a message queue
     */
    OutboundMessageQueue create(
            OutboundQueueConfiguration initialConfiguration,
            Callbacks callbacks);

    /**
     * Callbacks from the constructed message queue.
     */
    interface Callbacks {

        /**
         * Notify the event listener that the queue is not full any more.
         * @param queueSize the queue size when the notification is made.
         */
        void notifyLowerThreshold(int queueSize);

        /**
         * Notify the event listener the queue has reached the upper threshold.
         * @param queueSize the queue size when the notification is made.
         */
        void notifyUpperThreshold(int queueSize);

        /**
         * Check if a message queue has reached its limits for the topic.
         *
         * @param message the topic message to check
         * @return <code>true</code> if the queue is full of messages for the topic, otherwise <code>false</code>
         */
        boolean topicMessageQueueCheck(InternalTopicMessage message);


        /**
         * Get the queue owner.
         *
         * @return The owner of this queue as a string.
         */
        String getOwner();
    }
}
