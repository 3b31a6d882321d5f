package com.dortaria.diffusion.api.internal.topic;

/**
 * Server-side view of a topic used when checking subscriptions.
 */
public interface InternalTopic {

    /**
     * @return true if the subscription validation policy of this topic also
     *         validates subscriptions to its children
     */
    boolean isChildValidatingTopic();
}
