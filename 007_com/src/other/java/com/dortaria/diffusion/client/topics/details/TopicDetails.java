package com.dortaria.diffusion.client.topics.details;

import java.util.Map;

/**
 * Access details of a topic. Available through fetching of topic details.
 *
 */
@Deprecated
public interface TopicDetails {

    /**
     * The level of details fetched. This is the level that needs to be selected
     * when requesting topic details.
     */
    public enum Level {

        /**
         * Only basic details will be provided. Currently this gives access to
         * the topic's attributes.
         */
        BASIC,
        /**
         * Schema information will be provided. Currently this only consists of
         * the attributes, plus the actual schema specification, if available.
         */
        @Deprecated
        SCHEMA,
        /**
         * Complete information will be provided. Currently this gives access to
         * the topic's information plus data-specific information, such as the
         * number of messages received on this topic in/out of the server etc.
         */
        FULL
    }

    /**
     * Retrieve the base attributes of a topic. These are available at all
     * levels of topic details.
     *
     * @return the attributes.
     */
    Attributes getAttributes();

    /**
     * Retrieve the details level type.
     *
     * @return level type, or {@code null} if this is indeterminate.
     */
    Level getLevel();

    /**
     * Retrieve the topic description type.
     *
     * @return the topic type
     */
    TopicType getType();

    /**
     * Attributes that are provided as the base of topic details.
     */
    interface Attributes {

        /**
         * Retrieve the topic's custom properties map.
         *
         * @return The map of all the custom properties defined for the topic.
         */
        Map<String, String> getProperties();

        /**
         * Does the topic remove when all subscribers unsubscribe?
         *
         * @return true if the topic removes when all subscribers unsubscribe,
         * false otherwise.
         */
        boolean tidiesOnUnsubscribe();

        /**
         * Return the object path reference for the configuration of the topic.
         * <p>
         * The reference is a path relative to a parent object such as the root
         * topic tree, a parent topic, or a parent topic with a particular
         * template applied.
         *
         * @return the reference.
         */
        String getReference();
    }
}
