package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTreeListener;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.topic.details.TopicAddException;
import com.dortaria.diffusion.topic.details.TopicDetailsManager;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Services that the TopicTree, registered topic sources and associated
 * machinery can use to support their operation.
 */
public interface TopicServices {

    /**
     * Add a topic.
     * @param name
     * @param details
     * @param content
     */
    Topic addTopic(String name, TopicDetails details, Content content)
        throws TopicAddException;

    /**
     * Remove the topics of a publisher that match a selector.
     */
    void removeTopics(Publisher publisher, InternalTopicSelector selector);

    /**
     * Get Topic Details.
     *
     * @param path
     * @param type the type of details.
     * @return details
     */
    TopicDetails getTopicDetails(String path, TopicDetails.Level type);

    /**
     * Get Topic Details manager.
     *
     * @return topic details manager
     */
    TopicDetailsManager getTopicDetailsManager();

    /**
     * Listen to the topic tree.
     *
     * @param theServerSideTree
     */
    void addListener(TopicTreeListener theServerSideTree);

    /**
     * Set a topic as replicated. This allows the topic to be
     * removed.
     *
     * @param topic
     */
    void setReplicated(Topic topic);

    /**
     * Get a topic by an absolute name.
     *
     * @param topicName
     * @return Topic
     */
    Topic getTopicByName(String topicName);

    /**
     * Remove a topic.
     *
     * @param topicName
     * @return true if the topic was removed
     */
    boolean removeTopic(String topicName);

    /**
     * Stop listening to the topic tree.
     *
     * @param theServerSideTree
     */
    void removeListener(TopicTreeListener theServerSideTree);
}
