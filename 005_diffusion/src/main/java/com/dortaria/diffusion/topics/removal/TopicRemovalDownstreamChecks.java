package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * Performs downstream checks for topic removal.
 *
 */
public interface TopicRemovalDownstreamChecks {

  /**
   * Checks the downstream state.
   *
   * @param topic
   *          the topic
   * @return the {@link DownstreamTopicRemovalState}
   */
  CompletableFuture<DownstreamTopicRemovalState> precheck(BasicTopic topic);

  /**
   * Queries the removal state of the topic given the state of downstream connections.
   *
   * @param topic
   *          the topic
   * @param hasUnknownDownstreamState
   *             predicate for determining if a multiplexer has unknown downstream
   *             session state.
   * @return a future of the {@link TopicRemovalStateResponse}
   */
  CompletableFuture<TopicRemovalStateResponse> query(
      BasicTopic topic,
      Predicate<ServerMultiplexer> hasUnknownDownstreamState);

  /**
   * Queries the removal state of the topic given the state of downstream
   * connections.
   *
   * @param topic
   *          the topic
   * @return a future of the {@link TopicRemovalStateResponse}
   */
  default CompletableFuture<TopicRemovalStateResponse> query(
      BasicTopic topic) {
    // Passing x -> true tells the query that every multiplexer has unknown downstream session
    // state. Callers without a more specific predicate therefore get an answer that assumes
    // nothing is known about any downstream connection.
    return query(topic, x -> true);
  }

  /**
   * Captures information about the downstream connections of a topic.
   */
  public interface DownstreamTopicRemovalState extends Predicate<ServerMultiplexer> {

    /**
     * @return {@code true} if the down stream state is unsatisfied
     */
    boolean isUnsatisfied();
  }
}
