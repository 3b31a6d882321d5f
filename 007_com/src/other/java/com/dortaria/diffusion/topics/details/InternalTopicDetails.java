package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

/**
 * Extends the TopicDetails interface with access to the topic specification.
 */
public interface InternalTopicDetails extends TopicDetails {

    /**
     * @return the {@code TopicSpecification} corresponding to this
     *         {@code TopicDetails}.
     */
    public abstract TopicSpecification getTopicSpecification();
}
