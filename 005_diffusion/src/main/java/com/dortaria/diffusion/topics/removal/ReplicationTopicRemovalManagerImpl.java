/*
 * Removal manager for a replication server that swaps in replication-aware topic monitors for
 * replicated topics. Such a monitor never reports a topic in the REPLICA, REPLICA_UPDATED or STALE
 * state as satisfied, so only a non-replica copy can meet its removal condition. For conditions
 * that need remote monitoring, the remote check combines the superclass's downstream check with a
 * cluster-wide query through ClusterTopicRemovalChecks. That query needs setTopicRemovalChecks to
 * have been called before any such monitor runs its remote checks. Unreplicated topics get the
 * superclass's monitors.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Topic removal manager for replication server.
 *
 */
@ThreadSafe
public final class ReplicationTopicRemovalManagerImpl extends TopicRemovalManagerImpl {

  /**
   * The {@link ClusterTopicRemovalChecks} which will be set during startup.
   */
  private volatile ClusterTopicRemovalChecks theClusterTopicRemovalChecks;

  /**
   * Constructor.
   *
   * @param topicSelectorParser
   *          the topic selector parser
   * @param sessionIndex
   *          the session index
   * @param serverThreadPools
   *          the server thread pools
   * @param topicRemovalDownstreamChecks
   *          the downstream removal checks
   * @param sessionCounts
   *          the session counts
   */
  public ReplicationTopicRemovalManagerImpl(
      ServerTopicSelectorParser topicSelectorParser,
      SessionIndex sessionIndex,
      ServerThreadPools serverThreadPools,
      TopicRemovalDownstreamChecks topicRemovalDownstreamChecks,
      SessionCounts sessionCounts) {
    super(topicSelectorParser, sessionIndex, serverThreadPools, topicRemovalDownstreamChecks, sessionCounts);
  }

  /**
   * @param removalChecks
   *          the {@link ClusterTopicRemovalChecks} to set
   */
  public void setTopicRemovalChecks(ClusterTopicRemovalChecks removalChecks) {
    // The field is volatile, so monitors running on other threads see the value set during
    // startup.
    theClusterTopicRemovalChecks = removalChecks;
  }

  @Override
  protected TopicMonitor createTopicMonitor(
      BasicTopic topic,
      TopicRemovalPolicy policy,
      List<SessionsMonitor> sessionsMonitors,
      RemoteTopicOrigin removeTopicOrigin) {

    // Only replicated topics get the replication monitors. removeTopicOrigin is not passed to
    // them; it is used only on the superclass path.
    if (topic.isReplicated()) {

      final TopicRemovalPolicy.Condition condition = policy.getCondition();
      final InternalTopicSelector selector = policy.getSelector();

      // Conditions that need remote monitoring get the monitor that also queries the cluster; all
      // others get the simpler replica-aware monitor.
      if (condition.needsRemoteMonitoring()) {
        return new ReplicationRemovalWithRemoteChecksTopicMonitor(topic, condition, sessionsMonitors, selector);
      } else {
        return new ReplicationRemovalTopicMonitor(topic, condition, sessionsMonitors, selector);
      }
    }

    return super.createTopicMonitor(topic, policy, sessionsMonitors, removeTopicOrigin);
  }

  /**
   * A topic monitor implementation for replica topics. Differentiates between
   * master and replica topics and determines whether or not the topic is
   * satisfied.
   *
   * @see RemovalTopicMonitor
   */
  @Immutable
  private final class ReplicationRemovalTopicMonitor extends RemovalTopicMonitor {

    private ReplicationRemovalTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors,
        InternalTopicSelector removeSelector) {
      super(topic, condition, sessionsMonitors, removeSelector);
    }

    @Override
    public boolean isSatisfied(long currentTime) {
      TopicState topicState = getTopic().getTopicState();

      // The three states mark this server's copy as a replica. Because of the short-circuit,
      // super.isSatisfied is not even evaluated for a replica, so it always reports unsatisfied.
      boolean isReplica = topicState == TopicState.REPLICA ||
          topicState == TopicState.REPLICA_UPDATED ||
          topicState == TopicState.STALE;

      return (!isReplica && super.isSatisfied(currentTime));
    }
  }

  /**
   * A topic monitor with remote checks for replicated topics.
   */
  @ThreadSafe
  private final class ReplicationRemovalWithRemoteChecksTopicMonitor extends RemovalWithRemoteChecksTopicMonitor {

    /**
     * Instantiates a new removal with remote checks topic monitor.
     *
     * @param topic
     *          the topic
     * @param condition
     *          the condition
     * @param sessionsMonitors
     *          the sessions monitors
     * @param removeSelector
     *          the removeSelector
     */
    private ReplicationRemovalWithRemoteChecksTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy.Condition condition,
        List<SessionsMonitor> sessionsMonitors,
        InternalTopicSelector removeSelector) {
      super(topic, condition, sessionsMonitors, removeSelector);
    }

    @Override
    public boolean isSatisfied(long currentTime) {
      TopicState topicState = getTopic().getTopicState();

      boolean isReplica = topicState == TopicState.REPLICA ||
          topicState == TopicState.REPLICA_UPDATED ||
          topicState == TopicState.STALE;

      // Same replica rule as the simpler monitor: a replica copy is never satisfied, whatever the
      // condition or remote results.
      return (!isReplica && super.isSatisfied(currentTime));

    }

    @Override
    protected CompletableFuture<TopicRemovalStateResponse> remoteChecks(
        BasicTopic topic,
        Predicate<ServerMultiplexer> hasUnknownDownstreamState) {
      // Both futures are obtained before combining. allOf completes only once both have, so
      // getNow(null) below returns the real results. If either fails, allOf fails, the lambda is
      // skipped, and the returned future fails too.
      CompletableFuture<TopicRemovalStateResponse> cf1 = super.remoteChecks(topic, hasUnknownDownstreamState);
      CompletableFuture<TopicRemovalStateResponse> cf2 =
          theClusterTopicRemovalChecks.queryRemovalState(topic.getPath());

      return CompletableFuture.
          allOf(cf1, cf2).
          thenApply(
              x -> {

                TopicRemovalStateResponse r1 = cf1.getNow(null);
                TopicRemovalStateResponse r2 = cf2.getNow(null);

                // Both sides must be satisfied, and their subscription counts are summed. For
                // example, local satisfied with 2 and cluster satisfied with 3 gives a satisfied
                // response with 5. If either side is unsatisfied, the result is the UNSATISFIED
                // constant and the counts are dropped.
                if (r1.isSatisfied() && r2.isSatisfied()) {
                  return new TopicRemovalStateResponse(r1.getSubscriptionCount() + r2.getSubscriptionCount());
                } else {
                  return TopicRemovalStateResponse.UNSATISFIED;
                }
              });
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryRemovalState() {
      TopicState topicState = getTopic().getTopicState();

      boolean isReplica = topicState == TopicState.REPLICA ||
          topicState == TopicState.REPLICA_UPDATED ||
          topicState == TopicState.STALE;

      // This inverts isSatisfied: when queried, a replica copy answers with its downstream removal
      // state, while any non-replica copy answers UNSATISFIED at once.
      return isReplica
          ? queryDownstreamRemovalState()
          : CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
    }
  }
}
