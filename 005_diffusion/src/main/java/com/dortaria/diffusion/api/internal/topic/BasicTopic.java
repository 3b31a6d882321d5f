package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * An interface to extend {@link TopicInfo} with other basic properties of topics.
 */
public interface BasicTopic extends TopicInfo {

    /**
     * @return the topic identifier.
     */
    int getTopicId();

    /**
     * @return the specification for the topic.
     */
    InternalTopicSpecification<?> getTopicSpecification();

    /**
     * @return the current state of the topic.
     */
    TopicState getTopicState();

    /**
     * @return true if the topic is replicated
     */
    boolean isReplicated();

    /**
     * @return true if the topic is persistent
     */
    boolean isPersistent();

    /**
     * @return the topic removal monitor associated with the topic
     */
    TopicRemovalMonitor getTopicRemovalMonitor();

    /**
     * @return the object to use to lock this topic
     */
    default Object lock() {
        // By default the topic is its own monitor, so synchronizing on lock() and on the topic
        // itself contend for the same lock. An override should return the same object every time.
        return this;
    }

    /**
     * Check if a principal has permission to access the topic.
     *
     * @param principal The principal.
     *
     * @return true if the principal is authorised.
     */
    boolean isPrincipalAuthorised(AuthenticatedPrincipal principal);
}
