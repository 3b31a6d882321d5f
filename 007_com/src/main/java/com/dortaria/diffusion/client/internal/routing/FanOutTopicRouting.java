package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java8.util.concurrent.CompletableFuture;

/**
 * Internal API for topic routing when receiving topic notifications via fan out stream.
 *
 */

public interface FanOutTopicRouting extends TopicRouting {

  /**
   * Sets the topic removal state query handler.
   *
   * @param handler a {@link TopicRemovalStateQueryHandler} used to query the removal state of topics.
   */
  void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler);

  /**
   * Returns the {@code topicId} for the topic with the given {@code path}, or
   * {@code -1} if there is no such topic.
   */
  int getTopicId(String path);

  /**
   * Queries the state for the declared removal of a given topic.
   *
   * @param topicId the topic identifier.
   * @return a {@link CompletableFuture} to be completed with a suitable response for the topic being removed.
   */
  CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId);

}
