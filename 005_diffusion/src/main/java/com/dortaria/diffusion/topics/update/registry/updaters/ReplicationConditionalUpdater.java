/*
 * Routes four update operations for topics that may be replicated across a cluster: set,
 * update-stream creation, creation plus set, and JSON patch. Each public override first looks up
 * the topic. For a replicated topic, it maps the path to a partition id and asks the partition
 * owners about that partition. The inherited topic-level overload runs only when the callback
 * reports this server as owner; otherwise the caller gets CLUSTER_REPARTITION. Topics that are not
 * replicated go straight to the inherited overload. Both fields are set once in the constructor
 * and only read afterwards.
 */
package com.dortaria.diffusion.topics.update.registry.updaters;

import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

/**
 * A {@link ConditionalUpdaterImpl} that routes the updates of replicated topics
 * through the underlying {@link TopicPartitioning} and {@link PartitionOwners},
 * failing them if this server does not own the topic's partition.
 */
public final class ReplicationConditionalUpdater extends ConditionalUpdaterImpl {

  /**
   * Maps a topic path to the partition id that forPartition is asked about.
   */
  private final TopicPartitioning partitioning;
  /**
   * Answers, for each partition, with the partition generation and whether this server owns it.
   * Every replicated update waits on that answer.
   */
  private final PartitionOwners partitionOwners;

  /**
   * @param topics             The {@link TopicTree}.
   * @param constraintEvaluator A {@link ConstraintEvaluator}.
   * @param indexCache         An {@link CborIndexCache}.
   * @param jsonPatcher        A {@link JSONPatcher}.
   * @param partitioning       The {@link TopicPartitioning}.
   * @param partitionOwners    The {@link PartitionOwners}.
   */
  public ReplicationConditionalUpdater(
      TopicTree topics,
      ConstraintEvaluator constraintEvaluator,
      CborIndexCache indexCache,
      JSONPatcher jsonPatcher,
      TopicPartitioning partitioning,
      PartitionOwners partitionOwners) {

    // The parent keeps the tree, evaluator, cache and patcher, and supplies the topic-level
    // overloads that these overrides call once routing is decided.
    super(topics, constraintEvaluator, indexCache, jsonPatcher);
    this.partitioning = partitioning;
    this.partitionOwners = partitionOwners;
  }

  @Override
  public void set(
      String topic,
      TopicType topicType,
      IBytes updateValue,
      UpdateConstraint updateConstraint,
      CommandService.ServiceCallback<Void> response) {

    // A null result ends the request here. lookupTopic is handed the response, so this method
    // sends no reply of its own in that case.
    UniversalTopic uTopic = lookupTopic(topic, topicType, response);
    if (uTopic == null) return;

    // Only replicated topics pay for the ownership lookup, because for them the update must run on
    // the partition's owner.
    if (uTopic.isReplicated()) {
      partitionOwners.forPartition(
          partitioning.pathToPartitionId(uTopic.getPath()),
          (partitionGeneration, isOwner) -> {
            // When this server is not the owner, the update is refused with CLUSTER_REPARTITION
            // rather than applied locally.
            if(isOwner) {
              set(uTopic, updateValue, updateConstraint, response);
            } else {
              response.fail(ErrorReason.CLUSTER_REPARTITION, "The partition owner for " + uTopic.getPath() + " changed while routing the request");
            }
            // The callback has to yield a value; nothing is needed from it, so it returns null.
            return null;
          }
      );
    } else {
      set(uTopic, updateValue, updateConstraint, response);
    }
  }

  @Override
  public void createUpdateStream(
      String topic,
      TopicType topicType,
      UpdateConstraint updateConstraint,
      CommandService.ServiceCallback<CreateUpdateStreamResponse> response)
      throws AccessDeniedException {

    UniversalTopic uTopic = lookupTopic(topic, topicType, response);
    if (uTopic == null) return;

    if (uTopic.isReplicated()) {
      partitionOwners.forPartition(
          partitioning.pathToPartitionId(uTopic.getPath()),
          (partitionGeneration, isOwner) -> {

            if(isOwner) {
              // Unlike set, stream creation passes along the partition and generation reported by
              // the ownership callback.
              createUpdateStream(uTopic, updateConstraint, response, partitionGeneration.getPartition(), partitionGeneration.getGeneration());
            } else {
              response.fail(ErrorReason.CLUSTER_REPARTITION, "The partition owner for " + uTopic.getPath() + " changed while routing the request");
            }
            return null;
          }
      );
    } else {
      // -1 is passed for both partition and generation because a topic that is not replicated is
      // never mapped to a partition.
      createUpdateStream(uTopic, updateConstraint, response, -1, -1);
    }
  }

  @Override
  public void createUpdateStreamAndSet(
      String topic,
      TopicType topicType,
      IBytes byteValue,
      UpdateConstraint updateConstraint,
      CommandService.ServiceCallback<CreateUpdateStreamResponse> response)
      throws AccessDeniedException {

    UniversalTopic uTopic = lookupTopic(topic, topicType, response);
    if (uTopic == null) return;

    if (uTopic.isReplicated()) {
      partitionOwners.forPartition(
          partitioning.pathToPartitionId(uTopic.getPath()),
          (partitionGeneration, isOwner) -> {

            if(isOwner) {
              // As with plain stream creation, the partition and generation from the callback
              // travel into the creation call.
              createUpdateStreamAndSet(uTopic, byteValue, updateConstraint, partitionGeneration.getPartition(), partitionGeneration.getGeneration(), response);
            } else {
              response.fail(ErrorReason.CLUSTER_REPARTITION, "The partition owner for " + uTopic.getPath() + " changed while routing the request");
            }
            return null;
          }
      );
    } else {
      createUpdateStreamAndSet(uTopic, byteValue, updateConstraint, -1, -1, response);
    }
  }

  @Override
  public void applyJsonPatch(String topic, String patch, UpdateConstraint updateConstraint, CommandService.ServiceCallback<Integer> jsonPatchResponse) {
    // The expected topic type is fixed to JSON for a patch, and the reply carries an Integer.
    UniversalTopic uTopic = lookupTopic(topic, TopicType.JSON, false, jsonPatchResponse);
    if (uTopic == null) return;

    if (uTopic.isReplicated()) {
      partitionOwners.forPartition(
          partitioning.pathToPartitionId(uTopic.getPath()),
          (partitionGeneration, isOwner) -> {
            if(isOwner) {
              applyJsonPatch(uTopic, patch, updateConstraint, jsonPatchResponse);
            } else {
              jsonPatchResponse.fail(ErrorReason.CLUSTER_REPARTITION, "The partition owner for " + uTopic.getPath() + " changed while routing the request");
            }
            return null;
          }
      );
    } else {
      applyJsonPatch(uTopic, patch, updateConstraint, jsonPatchResponse);
    }
  }

  @Override
  public String toString() {
    // Gives just the simple class name, "ReplicationConditionalUpdater".
    return getClass().getSimpleName();
  }
}
