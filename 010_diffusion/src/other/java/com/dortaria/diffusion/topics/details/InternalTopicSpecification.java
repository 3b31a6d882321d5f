package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Map;

/**
 * An internal view of the {@link TopicSpecification}.
 *
 */
public interface InternalTopicSpecification extends TopicSpecification {

    /**
     * The topic property key used to indicate the principal that created a
     * topic.
     */
    String CREATOR = "_CREATOR";

    /**
     * <p>
     * Indicates whether or not the topic is "persistent".
     * </p>
     *
     * <p>
     * Persistent topics remain in the topic tree, with a null value, until
     * their owning session ends. Non-persistent topics are removed from the
     * topic tree when null is published (and no exclusive subscription
     * exists).
     * </p>
     *
     * <p>
     * Topic persistence is determined by the {@code PERSISTENT} or
     * {@code REMOVAL} topic property.
     * </p>
     *
     * @return {@code true} If the topic is "persistent", otherwise {@code false}
     */
    boolean isPersistent();

    /**
     * Returns a topic specification without certain properties.
     *
     * @param withoutProperties The properties that should not be preserved.
     * @return The topic specification
     */
    TopicSpecification withoutProperties(String... withoutProperties);

    /**
     * Get the {@link ConflationPolicy} for this topic type.
     *
     * @return A {@link ConflationPolicy}
     */
    ConflationPolicy getConflationPolicy();

    /**
     * <p>
     * Determine whether a principal is authorised to publish to this topic.
     * </p>
     *
     * <p>
     * If a principal created the topic they should be able to publish to that
     * topic.
     * </p>
     *
     * @param principal The principal requesting authorisation.
     * @return {@code true} if the principal is authorised to publish to the topic,
     *         otherwise {@code false}
     */
    boolean isPrincipalAuthorised(String principal);

    /**
     * Determine if the Map contains any of the properties that enable
     * LifeCycle for the topic.
     *
     * @param map {@link Map} to be validated
     * @return {@code true} if map contains the required properties,
     *         otherwise {@code false}
     */
    static boolean containsLifecycleProperties(Map<String, String> map) {
        // Only the presence of a key counts, whatever its value. Any one of the three keys is
        // enough. PERSISTENT and REMOVAL are the keys that decide isPersistent; OWNER is accepted
        // as well.
        return map.containsKey("PERSISTENT")
            || map.containsKey("REMOVAL")
            || map.containsKey("OWNER");
    }

    /**
     * Conflation policies that relate to the topic type.
     */
    enum ConflationPolicy {

        /**
         * Conflation never occurs.
         */
        OFF,

        /**
         * Middleware topics conflate.
         */
        CONFLATE,

        /**
         * Always unsubscribe the slowest client.
         */
        UNSUBSCRIBE,

        /**
         * Conflation is always on.
         */
        ALWAYS
    }
}
