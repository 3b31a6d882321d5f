package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

/**
 * TopicDetails interface for features only required within Diffusion internals.
 */
public interface InternalTopicDetails extends TopicDetails {

    /**
     * @return the topic specification for this set of details
     */
    TopicSpecification getTopicSpecification();

    /**
     * @return a topic reference if one exists, or 0 otherwise.
     */
    int getReference();
    
    /**
     * @return duplicated object with non-null values for all attributes
     */
    InternalTopicDetails duplicateWithDefaults();
}
