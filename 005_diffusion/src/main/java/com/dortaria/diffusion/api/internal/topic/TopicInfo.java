package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.topics.PathBinding;

/**
 * An interface to extend {@link PathBinding} with additional topic information
 * like the topic type.
 */
public interface TopicInfo extends PathBinding {

    /**
     * @return the topic type
     */
    TopicType getTopicType();

}
