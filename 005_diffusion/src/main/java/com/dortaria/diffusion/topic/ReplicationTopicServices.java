package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * An interface for replication services for topic features.
 *
 */
public interface ReplicationTopicServices extends TopicServices {

    /**
     * Removes all replicated topics that
     * are owned by this partition and that match the given selector.
     *
     * @param selector The selector the topics must match.
     *
     * @return A {@link CompletionStage} that will complete with a pair whose <code>first</code> value is the number of
     * topics that matched the selector and whose <code>second</code> value is the number that were removed.
     * @throws AccessDeniedException If the current principal lacks MODIFY_TOPIC for the selector.
     */
    CompletionStage<Pair<Integer, Integer>> removeOwnedReplicatedTopics(InternalTopicSelector selector);

    /**
     * Removes a topic if it is owned by this partition. Also removes topics for which this partition is a reference
     * owner.
     *
     * @param topicPath The path.
     *
     * @return A {@link CompletionStage} that will complete with <code>true</code> iff a topic was removed.
     * @throws AccessDeniedException If the current principal lacks MODIFY_TOPIC for the path.
     */
    CompletionStage<Boolean> removeOwnedReplicatedTopic(String topicPath);

    /**
     * The partition recovery started service.
     *
     * @param partitionGeneration The partition generation to start recovery for.
     * @return A {@link List} of all topics owned by the recovering partition in the generation
     * @throws NotPartitionOwnerException Thrown when not owner for the given partition
     */
    List<UniversalTopic> onPartitionRecoveryStarted(PartitionGeneration partitionGeneration)
            throws NotPartitionOwnerException;

    /**
     * The partition recovery complete service.
     *
     * @param partitionGeneration The partition generation to complete the recovery for.
     * @param result An {@link List} of topics that reference partitions can safely remove replicated topics for
     *
     * @return PartitionGeneration Updated current partition generation
     * @throws NotPartitionOwnerException Thrown when not owner for the given partition
     */
    PartitionGeneration onPartitionRecoveryComplete(PartitionGeneration partitionGeneration, List<UniversalTopic> result)
            throws NotPartitionOwnerException;
}
