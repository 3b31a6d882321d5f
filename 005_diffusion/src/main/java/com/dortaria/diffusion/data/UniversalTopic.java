package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.GuardedBy;

/**
 * <p>
 * A source topic whose value can be updated.
 *
 */
public interface UniversalTopic extends SourceTopic {

  /**
   * <p>
   * Synchronously updates the topic value to the specified {@link IBytes}.
   *
   * @param opType Denotes the origin of the update.
   * @param bytes The new value.
   * @return information about the update. Full details are described in class documentation for
   *         {@link UpdateResult}.
   */
  UpdateResult internalUpdate(OperationType opType, IBytes bytes);

  /**
   * Asynchronously updates the topic value to the specified {@link IBytes}.
   *
   * @param opType Denotes the origin of the update.
   * @param bytes The new value.
   * @return a CompletionStage which completes when the update has been committed.
   */
  CompletionStage<?> updateAsync(OperationType opType, IBytes bytes);

  /**
   * Applies a synchronous update to the topic based on an {@link IBytes}.
   *
   * @param opType Denotes the origin of the update.
   * @param delta Information about the nature of the update to apply to the topic.
   * @return information about the update. Full details are described in class documentation for
   *         {@link UpdateResult}.
   */
  UpdateResult internalApplyDelta(OperationType opType, IBytes delta);

  /**
   * Asynchronously applies an update to this topic, based on a binary delta to the topic's value.
   *
   * @param opType Denotes the origin of the update.
   * @param binaryDelta Information about the nature of the update to apply to the topic.
   * @return a CompletionStage completed when the update is complete.
   */
  CompletionStage<?> applyDeltaAsync(OperationType opType, IBytes binaryDelta);

  /**
   * Applies a patch delta to this topic.
   *
   * @param opType Denotes the origin of the update.
   * @param binaryDelta Information about the nature of the update to apply to the topic in Patch Format.
   * @return a CompletionStage completed when the update is complete.
   */
  CompletionStage<IBytes> applyPatchDelta(OperationType opType, IBytes binaryDelta);

  /**
   * Creates an update stream to this topic.
   *
   * @param sessionId The session ID of the stream.
   * @param streamId The stream ID.
   * @return An update stream.
   */
  UpdateStreamId createUpdateStream(int sessionId, int streamId);

  /**
   * Checks a stream ID.
   *
   * @param streamId The stream ID.
   * @return {@code true} if the stream ID is valid.
   */
  boolean isStreamValid(UpdateStreamId streamId);

  /**
   * Asynchronously sets the value of the topic. This is the implementation method for an update stream.
   *
   * @param opType The client request type.
   * @param streamId The stream management object.
   * @param bytes The bytes to stream in.
   * @return a future that is completed with the update result.
   */
  CompletionStage<?> internalStreamSetValue(
      OperationType opType,
      UpdateStreamId streamId,
      IBytes bytes);

  /**
   * Applies a delta to this topic. This is the implementation method for an update stream.
   *
   * @param opType The client request type.
   * @param streamId The stream management object.
   * @param deltaBytes The delta to stream in.
   * @return a CompletionStage completed when the update is complete.
   */
  CompletionStage<?> internalStreamApplyDelta(
      OperationType opType,
      UpdateStreamId streamId,
      IBytes deltaBytes);

  /**
   * Asynchronously sets the value of the topic, using {@link #updateAsync}.
   *
   * @param opType The client request type.
   * @param bytes IBytes to match the type used by the Topic.
   * @return a CompletionStage completed when the update is complete.
   */
  default CompletionStage<?> setAsync(OperationType opType, IBytes bytes) {
    // By default, setting a value is just an updateAsync with the same operation type and bytes.
    // An implementation must override this if set needs different semantics from update.
    return updateAsync(opType, bytes);
  }

  /**
   * @return the value of the topic before commit.
   */
  @GuardedBy("caller")
  IBytes getPreCommitBinaryValue();

  /**
   * @param initialValue the initial value.
   * @return a {@link LoadMessageFactory} specific to this topic's internal
   *         value type.
   */
  LoadMessageFactory createLoadMessageFactory(IBytes initialValue);

  /**
   * Set this topic's initial value, without notifying its subscribers.
   *
   * @param opType The client request type.
   * @param bytes the topic's initial value.
   */
  void storeInitialValue(OperationType opType, IBytes bytes);

  /**
   * Publish this topic's initial value to this topic.
   *
   * @param bytes the initial value to publish.
   */
  void publishInitialStatelessValue(IBytes bytes);

  /**
   * Asks the topic to discard any update that's not committed yet.
   */
  void rollbackUncommittedUpdates();

  /**
   * Mark the associated topic view as ready.
   */
  void setTopicViewReady();

  /**
   * @param value the internal bytes equivalent of the topic's value
   * @return true if this topic's value type considers that value as effectively null
   */
  boolean isNullValue(IBytes value);

}
