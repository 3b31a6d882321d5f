/*
 * Implements TopicReplicationStrategy with no effect. Each local notification, interest
 * registration and failover call returns without acting, and both remote-change methods return
 * false for every topic.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

/**
 * A non operational {@link TopicReplicationStrategy}
 */
public final class DisabledTopicReplicationStrategy implements TopicReplicationStrategy {

    @Override
    public void registerInterest(String topicPath) throws TopicInvalidException {
        return;
    }

    @Override
    public void topicAddedLocally(Topic topic) {
        return;
    }

    @Override
    public boolean topicAddedRemotely(String topicName, TopicDetails topicDetails) {
        return false;
    }

    @Override
    public void topicRemovedLocally(String topicName) {
        return;
    }

    @Override
    public boolean topicRemovedRemotely(String topicName) {
        return false;
    }

    @Override
    public void failoverFrom(String uuid) {
        return;
    }

}
