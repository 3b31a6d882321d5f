package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Provides topic removal checks for the cluster. Intended for checks of
 * connected nodes in a cluster.
 *
 */
public interface ClusterTopicRemovalChecks {

  /**
   * Perform checks and query the removal state of the topic.
   *
   * @param topicPath
   *          the path of the topic
   * @return a future of the {@link TopicRemovalStateResponse}
   */
  CompletableFuture<TopicRemovalStateResponse> queryRemovalState(String topicPath);
}
