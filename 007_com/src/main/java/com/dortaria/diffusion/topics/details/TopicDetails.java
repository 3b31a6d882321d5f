package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Map;

/**
 *
 * Base class for all Topic details (those classes representing a topic created on
 * Diffusion server at any level of details).
 */
@Deprecated
public interface TopicDetails {

    /**
     * TopicDetailsImpl sets only BASIC, when no attributes are given, or FULL, when attributes are
     * given.
     */
    public enum Level {
        BASIC,
        /**
         * Never produced by TopicDetailsImpl.
         */
        @Deprecated
        SCHEMA,
        FULL
    }

    /**
     * @return a {@code Level} value indicating the level of detail this
     *         {@code TopicDetails} represents.
     */
    public abstract Level getLevel();

    /**
     * @return a {@code TopicType} representing the type of topic this
     *         {@code TopicDetails} represents.
     */
    public abstract TopicType getType();

    /**
     * @return the {@code Attributes} of this {@code TopicDetails} or null if
     *         none are present.
     */
    public abstract Attributes getAttributes();

    /**
     * Attributes common to all topics.
     */
    public static interface Attributes  {

        /**
         * @return a {@code String} associated with this topic.
         */
        public abstract String getReference();

        /**
         * @return a {@code boolean} indicating whether the topic is tidied
         *         on unsubscribe.
         */
        public abstract boolean tidiesOnUnsubscribe();

        /**
         * @return a {@code Map} of additional properties associated with this
         *         topic. The key entries represent the names of properties. The value
         *         entries represent the value of the corresponding property.
         */
        public abstract Map<String, String> getProperties();
    }
}
