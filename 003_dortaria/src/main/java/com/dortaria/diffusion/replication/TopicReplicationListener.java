package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

/**
 * Replication listener interface used to add or remove topics from
 * the local server.
 *
 */
public interface TopicReplicationListener {

    /**
     * Add a new topic.
     *
     * @param topicPath
     *          The path to the topic
     * @param topicDetails
     *          The details of the topic
     */
    void onAdd(String topicPath, TopicDetails topicDetails);

    /**
     * Remove a topic.
     *
     * @param topicPath
     *          The path to the topic to remove
     */
    void onRemove(String topicPath);

}
