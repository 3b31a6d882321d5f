package com.dortaria.diffusion.api.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

/**
 * Topic Initialiser
 * 
 * @see TopicData
 */
public interface TopicDataInitialiser {

	/**
	 * Initialise the published data for a topic.
	 * 
	 * @param topicName the topic name
	 * @param topic the topic tree node
	 * @param data the publishing topic data
	 * @throws APIException if there is an issue
	 */
	public void initialise(String topicName, TopicTreeNode topic, PublishingTopicData data) throws APIException;
}
