/*
 * Topic manager for an ExternalPublisher. createTopic ignores the data and attachment arguments
 * and always builds an ExternalPublisherTopic; the cast requires that the owning publisher is an
 * ExternalPublisher.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.topic.TopicImpl;
import com.dortaria.diffusion.topic.TopicTreeNodeImpl;

public final class ExternalPublisherTopicManager extends PublisherTopicManager {

	public ExternalPublisherTopicManager(ExternalPublisher publisher) {
		super(publisher);
	}
	@Override
	protected TopicImpl createTopic(String topic, TopicTreeNodeImpl parent, TopicData data, Object attachment) throws TopicInvalidException {
		return new ExternalPublisherTopic(topic, parent, (ExternalPublisher)getPublisher());
	}
}
