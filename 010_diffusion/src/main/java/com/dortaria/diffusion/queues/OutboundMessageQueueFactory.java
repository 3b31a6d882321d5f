package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.FragmentedMessageSender;
import com.dortaria.diffusion.message.TopicMessageImpl;

public interface OutboundMessageQueueFactory {
    /**
     * Hooks a queue uses to reach its owner: threshold notifications, sending of fragmented
     * messages, a per-topic admission check, and an owner name for logging.
     */
    public interface Callbacks {
        public void notifyLowerThreshold(int size);
        /**
         * The size passed is the queue size that exactly matched the threshold.
         */
        public void notifyUpperThreshold(int size);
        public FragmentedMessageSender createFragmentedMessageSender(TopicMessageImpl message, MessagePriority priority);
        /**
         * Returning false makes the queue drop the topic message without queueing it.
         */
        public boolean topicMessageQueueCheck(TopicMessage t);
        public String getOwner();
    }

    /**
     * Create a queue suitable for use with the specified configuration.
     * @param configuration {@link OutboundQueueConfiguration} to apply
     * @param callbacks the callbacks through which the queue notifies its
     *        owner, e.g. {@link Callbacks#notifyLowerThreshold(int)}
     * @return an {@link OutboundMessageQueue} instance.
     */
    public OutboundMessageQueue create(OutboundQueueConfiguration configuration, Callbacks callbacks);
}
