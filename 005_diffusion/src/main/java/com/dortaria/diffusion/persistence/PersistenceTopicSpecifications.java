/*
 * Registers a topic specification and returns the number assigned to it.
 */
package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

public interface PersistenceTopicSpecifications {
    int put(TopicSpecification topicSpecification);
}
