package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.topics.TopicId;

/**
 * The information about a topic.
 *
 */
public interface TopicInfo {

    /**
     * The ID of the topic.
     */
    TopicId getId();

    /**
     * The path of the topic.
     */
    String getPath();

    /**
     * The topic details.
     */
    TopicDetails getDetails();
}
