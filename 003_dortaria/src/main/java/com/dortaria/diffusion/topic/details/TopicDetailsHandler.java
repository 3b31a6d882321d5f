package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

/**
 * Factory for {@link TopicData Topic Data}.
 *
 */
interface TopicDetailsHandler {

    /**
     * Creates new {@link TopicData} object using provided information about topic type
     *
     * @param details {@link TopicDetails} subtype
     * @return new instance of {@link TopicData} that can be used to create a topic.
     * @throws TopicAddException
     */
    TopicData newTopicData(TopicDetails details) throws TopicAddException;

    /**
     * Create a new {@link TopicDetails} object from the given topic.
     *
     * @param topic the topic to create details from
     * @param level
     *
     * @return A new instance of {@link TopicDetails} that contains the information about the given topic.
     */
    TopicDetails newTopicDetails(TopicImpl topic, TopicDetails.Level level);
}
