package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.topics.TopicId;

/**
 * Generate unique TopicId's.
 *
 */
public interface TopicIdGenerator {

    /**
     * Generate a unique TopicId.
     * @return topic id
     */
    TopicId getTopicId();

}
