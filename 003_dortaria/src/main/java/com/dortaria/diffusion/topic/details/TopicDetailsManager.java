package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.topics.TopicId;

/**
 * Central location for common functionality for {@link TopicDetails}.
 *
 */
public interface TopicDetailsManager {

    /**
     * Creates new {@link TopicData} object using provided information about topic type.
     *
     * @param details {@link TopicDetails} subtype
     * @return new instance of {@link TopicData} that can be used to create a topic.
     * @throws TopicAddException
     * @throws UnsupportedOperationException
     */
    TopicData newTopicData(TopicDetails details) throws TopicAddException, UnsupportedOperationException;

    /**
     * Create a new {@link TopicDetails} object from the given topic.
     *
     * @param topic the topic to create details from
     * @param level
     *
     * @return A new instance of {@link TopicDetails} that contains the information about the given topic.
     */
    TopicDetails getTopicDetails(TopicImpl topic, TopicDetails.Level level);

    /**
     * Returns the {@link ClientTopicDetailsCache} for the given client.
     *
     * @param client client that contains information about session
     * @return {@link ClientTopicDetailsCache}
     */
    ClientTopicDetailsCache getClientCache(ClientSession client);

    /**
     * Adds the subscriber to the system for notifications of topic details.
     *
     * @param subscriber
     */
    void notifySubscription(Subscriber subscriber);

    /**
     * Removes the subscriber from the system for notifications of topic
     * details.
     *
     * @param subscriber to removed from notifications
     * @param reason to signify why the unsubscription occurred
     */
    void notifyUnsubscription(Subscriber subscriber, Topics.UnsubscribeReason reason);

    /**
     * Remove the topic from the cache.
     * @param topicId
     * @param topicName
     */
    void topicRemoved(TopicId topicId, String topicName);
}
