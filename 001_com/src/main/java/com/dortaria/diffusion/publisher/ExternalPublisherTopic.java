/*
 * Topic node owned by an ExternalPublisher; it passes null for two constructor arguments and
 * reports itself as not internal.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.topic.TopicTreeNodeImpl;

public final class ExternalPublisherTopic extends PublisherTopic {
	public ExternalPublisherTopic(String name, TopicTreeNodeImpl parent, ExternalPublisher publisher) throws TopicInvalidException {
		super(name, parent, null, null, publisher);
	}
	@Override
	boolean isInternal() {
		return false;
	}
}
