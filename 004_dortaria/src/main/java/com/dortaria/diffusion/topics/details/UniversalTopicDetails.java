package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.EnumSet;

/**
 * Universal topic details.
 */
public interface UniversalTopicDetails extends TopicDetails {

    /**
     * The universal topic types.
     */
    EnumSet<TopicType> TOPIC_TYPES =
            EnumSet.of(TopicType.BINARY, TopicType.JSON);

    /**
     * Get a builder pre-populated with details from this object.
     *
     * @return new builder pre-populated with details from this object
     */
    Builder newBuilder();

    /**
     * Universal topic schema - schemas have no state.
     */
    interface Schema extends TopicDetails.Schema {

    }

    /**
     * Universal topic attributes - attributes have no state.
     */
    interface Attributes extends TopicDetails.Attributes {

    }

    /**
     * Definition of a universal topic. You can create an instance of the
     * class using a builder.
     */
    interface Builder extends TopicDetails.Builder<Builder, UniversalTopicDetails> {

        /**
         * Set the topic type.
         *
         * @param type topic type - either BINARY or JSON
         * @return this builder
         */
        Builder type(TopicType type) throws IllegalArgumentException;
    }
}
