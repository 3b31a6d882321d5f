package com.dortaria.diffusion.api.data.routing;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.List;

/**
 * Allows a 'subscribed' session to be mapped to a topic. This data can be use by the client to successfully subscribe
 * to a topic after mapping it or it can be used by the publisher, before sending a subscription directive, to check
 * that the client is already subscribed to this topic and use this topic, for example, for an unsubscription, if
 * necessary.
 *
 */
public interface RoutingTopicData extends TopicData {

	/** map required topic to client if it does not already exist keyed by session id */
	public void subscribe(TopicClient topicClient, Topic topic) throws APIException;

	/** get topic for client session id */
	public Topic getTopicForClient(String toClientId);

	/** get mapped topics */
	public List<Topic> getMappedTopics() throws APIException;

	/** get Clients for topic */
	public List<TopicClient> getClientsForTopic(Topic topic) throws APIException;

    /** Provides access to the class that will deal with topic mapping registered to this routing topic data instance */
    public RoutingTopicDataSubscriptionHandler getRoutingHandler();
}
