package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Context for topic removal.
 *
 */
public interface TopicRemovalContext {

  /**
   * Perform checks on the downstream replication servers for the given topic.
   * Intended for querying the downstream state of a replication server. This
   * does not include checks on the topic or value evaluation.
   *
   * @param topicId
   *          the id of the topic
   * @return a future of the {@link TopicRemovalStateResponse}
   */
  CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId);
}
