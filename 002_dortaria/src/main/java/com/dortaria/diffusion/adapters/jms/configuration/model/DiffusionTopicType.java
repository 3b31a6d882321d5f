package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.dortaria.diffusion.client.topics.details.TopicType;

/**
 * Enum is to hold {@link TopicType} and corresponding string value which
 * is accepted in JSON deserialization for corresponding {@link TopicType}.
 */
public enum DiffusionTopicType {
    /**
     * Constant names are the strings accepted in JSON. Each maps to the Diffusion TopicType of the
     * same name.
     */
    JSON(TopicType.JSON),
    BINARY(TopicType.BINARY),
    STRING(TopicType.STRING),
    INT64(TopicType.INT64),
    DOUBLE(TopicType.DOUBLE);

    private final TopicType type;

    DiffusionTopicType(TopicType type) {
        this.type = type;
    }

    public TopicType getType() {
        return type;
    }

}
