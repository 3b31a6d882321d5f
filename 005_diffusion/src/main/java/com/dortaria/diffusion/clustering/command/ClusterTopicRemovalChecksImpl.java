/*
 * Decides whether a topic can be removed cluster-wide by asking every peer for its removal state
 * and then checking that partition ownership held steady while the peers answered. The topic path
 * is mapped to a partition, and that partition's generation is captured before any messages are
 * sent. Peer answers are merged by TopicRemovalDownstreamChecksImpl, and the generation is read
 * again once the merged answer arrives. Any change in between turns the answer into UNSATISFIED.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.topics.removal.ClusterTopicRemovalChecks;
import com.dortaria.diffusion.topics.removal.TopicRemovalDownstreamChecksImpl;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Cluster checks for topic removal.
 *
 */
public class ClusterTopicRemovalChecksImpl implements ClusterTopicRemovalChecks {
    /**
     * Consulted twice per query, once before and once after the peer requests, to detect a change
     * of generation.
     */
    private final PartitionOwners thePartitionOwners;

    private final TopicPartitioning thePartitioning;

    private final ClusterPeerConnectionManager thePeerManager;

    /**
     * Constructor.
     */
    public ClusterTopicRemovalChecksImpl(
        PartitionOwners partitionOwners,
        TopicPartitioning partitioning,
        ClusterPeerConnectionManager peerManager) {
        thePartitionOwners = partitionOwners;
        thePartitioning = partitioning;
        thePeerManager = peerManager;
    }

    /**
     * Get the topic removal state relating to cluster members we are checking subscriptions for.
     *
     * @param topicPath The topic path that we are checking.
     * @return A Future for the merged state of the current cluster members
     */
    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryRemovalState(String topicPath) {
        // The partition is derived from the path alone, so every path mapping to the same
        // partition shares its generation check.
        int partition = thePartitioning.pathToPartitionId(topicPath);
        Pair<PartitionGeneration, Boolean> generationDetails =
            thePartitionOwners.getPartitionGeneration(partition);

        // When the Boolean in the pair is false, the method answers UNSATISFIED without contacting
        // any peer.
        if (!generationDetails.getSecond()) {
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
        }

        // With no peer connections there is nobody to ask, so SATISFIED_NO_SUBSCRIPTIONS is
        // returned without sending anything.
        Collection<ClusterPeerConnection> connections = thePeerManager.getPeerConnections();
        if (connections.isEmpty()) {
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
        // One request object is built and sent to every peer.
        TopicRemovalClusterStateRequest request =
            new TopicRemovalClusterStateRequest(topicPath);
        @SuppressWarnings("unchecked")
        CompletableFuture<TopicRemovalStateResponse>[] responses =
            connections
            .stream()
            .map(c ->
                 c.getServiceLocator()
                 .obtainService(ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE)
                 .sendCommand(request))
            .toArray(CompletableFuture[]::new);

        // The merged answer is kept only if it is not UNSATISFIED and the pair read now equals the
        // one captured at the start. For example, if the generation captured was g1 and ownership
        // moved to g2 before the answers came back, a SATISFIED answer becomes UNSATISFIED.
        return TopicRemovalDownstreamChecksImpl
            .combineTopicRemovalStateResponses(responses)
            .thenApply(
                 result ->
                     result != TopicRemovalStateResponse.UNSATISFIED &&
                     generationDetails.equals(thePartitionOwners.getPartitionGeneration(partition)) ?
                     result :
                     // If the partition generation changed while the check was in progress, the
                     // subscription information may be stale, so report failure
                     TopicRemovalStateResponse.UNSATISFIED);
    }

}
