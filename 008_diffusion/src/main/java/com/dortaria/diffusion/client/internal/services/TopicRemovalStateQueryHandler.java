package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Answers the queries of a remote server about the removal state of a topic.
 */
public interface TopicRemovalStateQueryHandler {

    /**
     * @param path the path of the topic
     * @return a future that completes with the removal state of the topic
     */
    CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(String path);
}
