/*
 * Details interface for universal topic kinds. TOPIC_TYPES lists the types counted as universal,
 * including the unknown type, and the Attributes subtype adds nothing to the common attributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.EnumSet;

/**
 *
 * Topic details of the universal topic types.
 */
public interface UniversalTopicDetails extends TopicDetails {

    /**
     * Marker subtype with no extra members.
     */
    public interface Attributes extends TopicDetails.Attributes {
    };

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.topics.details.TopicDetails#getType()
     */
    @Override
    public abstract TopicType getType();

    public static final EnumSet<TopicType> TOPIC_TYPES = EnumSet.of(TopicType.BINARY, TopicType.DOUBLE,
    TopicType.INT64, TopicType.JSON, TopicType.STRING, TopicType.TIME_SERIES, TopicType.RECORD_V2,
    TopicType.UNKNOWN_TOPIC_TYPE);
}
