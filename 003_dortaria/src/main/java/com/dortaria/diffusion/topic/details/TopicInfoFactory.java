package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.topics.TopicId;
import com.dortaria.diffusion.topics.info.TopicInfo;

/**
 * Utility for obtaining {@link TopicId}s and {@link TopicInfo}s for a given
 * topic.
 */
public interface TopicInfoFactory {

    /**
     * @param topic
     * @return the info about the given topic
     */
    TopicInfo newTopicInfo(Topic topic);

    /**
     * @param topic
     * @return the topicId of the given topic
     */
    TopicId getTopicId(Topic topic);
}
