package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * {@link TopicRouting} operations for the components of the clustering module
 * that manage secondary connections and perform remoting of service requests
 * and messages.
 */
public interface RemoteServerTopicRouting extends TopicRouting {

    /**
     * Set the callback handler for topic removal state queries received from
     * fan-out remotes.
     *
     * @param handler the callback handler.
     */
    void setTopicRemovalStateQueryHandler(
        TopicRemovalStateQueryHandler handler);

    /**
     * Query the remote server for current topic removal state.
     *
     * @param timeoutMs      the query timeout.
     *
     * @return {@link TopicRemovalStateResponse} that indicates the current
     *          topic removal state.
     */
    CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(
        int timeoutMs);

    /**
     * Notify the remote server whether topic removal state has been properly
     * handled.
     *
     * @param topicPath  the topic path.
     * @param isRemoving the removal state of the topic.
     *
     * @return a completion stage that completes once topic removal state has
     *         been notified.
     */
    CompletableFuture<Void> notifyTopicRemovalState(
        String topicPath,
        boolean isRemoving);

}
