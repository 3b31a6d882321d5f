package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

/**
 * Decides which topics are replicated between cluster members and how local and remote topic
 * events are handled.
 */
public interface TopicReplicationStrategy {

    /**
     * Register interest
     *
     * @param topicPath to register interest in
     * @throws TopicInvalidException if the path cannot be parsed as a selector
     */
    public abstract void registerInterest(String topicPath) throws TopicInvalidException;

    /**
     * Topic was added by a local client, so this strategy should determine if it wants to replicate the topic and
     * what it will do with it
     */
    public abstract void topicAddedLocally(Topic topic);

    /**
     * Topic was added remotely, so this strategy should determine if it should mirror the topic locally
     *
     * @return true if the topic is replicated locally
     */
    public abstract boolean topicAddedRemotely(String topicName, TopicDetails topicDetails);

    /**
     * Topic was removed locally so this strategy should determine if it should remove the replicated topic
     */
    public abstract void topicRemovedLocally(String topic);

    /**
     * Topic removed from the service and now needs to remove locally and unsubscribe from the cache
     */
    public abstract boolean topicRemovedRemotely(String topicName);

    /**
     * A cluster member has closed; to ensure its topics are still replicated in the cluster we need to
     * promote them to be owned by this node
     */
    public abstract void failoverFrom(String uuid);
}
