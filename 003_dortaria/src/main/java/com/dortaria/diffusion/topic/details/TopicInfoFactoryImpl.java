/*
 * Builds topic information from a topic by casting it to TopicImpl, so any Topic passed to either
 * method must be that implementation or the cast throws ClassCastException.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.topics.TopicId;
import com.dortaria.diffusion.topics.info.TopicInfo;
import com.dortaria.diffusion.topics.info.TopicInfoImpl;

/**
 * Implementation of {@link TopicInfoFactory}.
 */
public final class TopicInfoFactoryImpl implements TopicInfoFactory {

    @Override
    public TopicInfo newTopicInfo(Topic topic) {
        final TopicImpl topicImpl = (TopicImpl) topic;
        // The new TopicInfoImpl bundles the topic's id, its name and its details at the BASIC
        // level.
        return new TopicInfoImpl(
                topicImpl.getTopicId(), topicImpl.getName(), topicImpl.getTopicDetails(TopicDetails.Level.BASIC)
        );
    }

    @Override
    public TopicId getTopicId(Topic topic) {
        return ((TopicImpl) topic).getTopicId();
    }

}
