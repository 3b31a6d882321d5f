package com.dortaria.diffusion.api.internal.topic;

import java.util.concurrent.CompletableFuture;

/**
 * Interface describing a remote topic origin.
 */
public interface RemoteTopicOrigin {

    /**
     * Notify the remote topic origin about the state of the topic.
     *
     * @param topicPath
     *            Identity of topic.
     * @param activeTopic
     *            True if the topic is active and is in use.
     * @return future result
     */
    CompletableFuture<Void> notifyTopicRemovalState(
        String topicPath,
        boolean activeTopic
    );

}
