package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

/**
 * A stream, added to a multiplexer, that replicates its topic and partition
 * events to a cluster peer.
 */
@MultiplexerOnly
public interface MultiplexerReplicationStream {

    /**
     * @param multiplexer the multiplexer
     * @param partitionEvent the partition event
     */
    void onPartitionEvent(ServerMultiplexerState multiplexer, PartitionEvent partitionEvent);

    /**
     * @param multiplexer the multiplexer
     * @param topicSpecification the topic added
     * @param topicPriority the priority of the topic
     */
    void onTopicAdded(
        ServerMultiplexerState multiplexer,
        TopicSpecificationInfo topicSpecification,
        InternalTopicSpecification.TopicPriority topicPriority);

    /**
     * @param multiplexer the multiplexer
     * @param topicWithValue the topic added, with its value
     * @param topicPriority the priority of the topic
     */
    void onTopicAdded(
        ServerMultiplexerState multiplexer,
        TopicAddedWithValue topicWithValue,
        InternalTopicSpecification.TopicPriority topicPriority);

    /**
     * @param multiplexer the multiplexer
     * @param update the update of a topic
     */
    void onTopicUpdate(ServerMultiplexerState multiplexer, TopicMessageSource update);

    /**
     * @param multiplexer the multiplexer
     * @param removedTopic the topic removed
     * @param topicPriority the priority of the topic
     */
    void onTopicRemoved(
        ServerMultiplexerState multiplexer,
        TopicRemoved removedTopic,
        InternalTopicSpecification.TopicPriority topicPriority);

    /**
     * @param multiplexer the multiplexer
     * @param serialisedObject the object to replicate
     */
    void onSerialisedObject(ServerMultiplexerState multiplexer, SerialisedObject serialisedObject);

    /**
     * @param multiplexer the multiplexer
     * @param removeSerialisedObject the key of the object removed
     */
    void onRemoveSerialisedObject(ServerMultiplexerState multiplexer, SerialisedKey removeSerialisedObject);
}
