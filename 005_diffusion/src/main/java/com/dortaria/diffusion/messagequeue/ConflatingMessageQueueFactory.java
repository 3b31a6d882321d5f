package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.Immutable;

/**
 * Creates instances of the {@link ServerOutboundMessageQueue} that has conflation logic.
 * <p>
 * The Queue is selected by the system property "diffusion.client.queue".
 * <p>
 * Values are {@code priority} (the default) for PriorityIndexedPartitionedQueue, {@code indexed} for
 * IndexedPartitionedQueue and {@code unindexed} for a SimplePartitionedQueue
 *
 */
@Immutable
public final class ConflatingMessageQueueFactory implements ServerOutboundMessageQueueFactory {

    static final String QUEUE_PROPERTY_NAME = "diffusion.client.queue";

    /**
     * All non-topic messages share the partition UNKNOWN_TOPIC_ID (-1), so they form a single
     * partition together.
     */
    static int topicClassifier(Message m) {
        if (m instanceof TopicMessage) {
            return ((TopicMessage) m).getTopic().getTopicId();
        }
        return TopicMessage.UNKNOWN_TOPIC_ID;
    }

    @Override
    public ServerOutboundMessageQueue create(OutboundQueueConfiguration queueConfiguration, Callbacks callbacks,
            SessionClassStatistics.MultiplexerSessionClassStatistics sessionClassStatistics) {

        // A new queue is built per call, and the system property is read again each time.
        return new ServerOutboundMessageQueueImpl(queueConfiguration, createQueue(), callbacks, sessionClassStatistics);
    }

    /**
     * The type of queue used in the ServerOutboundMessageQueue
     */
    public enum QueueType {
        /**
         * The SimplePartitionedQueue.
         */
        UNINDEXED,
        /**
         * The IndexedPartitionedQueue.
         */
        INDEXED,
        /**
         * The PriorityIndexedPartitionedQueue.
         */
        PRIORITY;
    }

    /**
     * Creates a {@link PartitionedQueue} of {@link Message}s using the {@link QueueType} selected by the system
     * property, {@code PRIORITY} by default
     */
    static PartitionedQueue<Message> createQueue() {
        // The value is lower-cased, so "PRIORITY" also matches. Any unrecognised value falls to
        // the unindexed queue, not to the priority default.
        String queueType = ConfigurationUtils.getSystemProperty(QUEUE_PROPERTY_NAME, "priority").toLowerCase();
        switch (queueType) {
        case "priority":
            return createQueue(QueueType.PRIORITY);
        case "indexed":
            return createQueue(QueueType.INDEXED);
        case "unindexed":
        default:
            return createQueue(QueueType.UNINDEXED);
        }

    }

    /**
     * Creates a {@link PartitionedQueue} of {@link Message}s using a {@link QueueType} specified
     */
    static PartitionedQueue<Message> createQueue(QueueType queueType) {

        switch (queueType) {
        case PRIORITY: {
            // Every queue type starts with room for 16 elements. This one is given no classifier
            // here.
            return new PriorityIndexedPartitionedQueue(16);
        }
        case INDEXED: {
            return new IndexedPartitionedQueue<>(ConflatingMessageQueueFactory::topicClassifier, 16);
        }
        case UNINDEXED:
        default: {
            return new SimplePartitionedQueue<>(ConflatingMessageQueueFactory::topicClassifier, 16);
        }
        }

    }
}
