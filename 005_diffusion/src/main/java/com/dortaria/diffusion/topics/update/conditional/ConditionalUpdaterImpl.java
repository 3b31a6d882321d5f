package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.slf4j.Logger;

/**
 * Functionality to perform topic updates with a constraint check.
 *
 */
@SuppressWarnings("PMD.ExcessivePublicCount")
public class ConditionalUpdaterImpl implements ConditionalUpdater {

    private static final Logger LOG = I18nLogger.getLogger(ConditionalUpdaterImpl.class);

    private final TopicTree topicTree;
    private final ConstraintEvaluator constraintEvaluator;
    private final CborIndexCache indexCache;
    private final JSONPatcher jsonPatcher;

    /**
     * UPDATE_TOPIC is the only permission required. The owner predicate from isTopicOwner is
     * passed alongside it to AccessControl.check.
     */
    private static final ImmutableEnumSet<PathPermission> permissions =
        ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    /**
     * Constructor.
     *
     * @param topicTree The topic tree.
     * @param constraintEvaluator The constraint evaluator to decide if an update can take place conditionally.
     * @param indexCache The cache of CBOR indices.
     * @param jsonPatcher The JSON patcher to use.
     */
    public ConditionalUpdaterImpl(
        TopicTree topicTree,
        ConstraintEvaluator constraintEvaluator,
        CborIndexCache indexCache,
        JSONPatcher jsonPatcher) {
        this.topicTree = topicTree;
        this.constraintEvaluator = constraintEvaluator;
        this.indexCache = indexCache;
        this.jsonPatcher = jsonPatcher;
    }

    @Override
    public void set(String path, TopicType requiredType, IBytes value, UpdateConstraint constraint,
        CommandService.ServiceCallback<Void> callback) {
        // When lookupTopic returns null it has already failed the callback, so nothing more is
        // sent.
        final UniversalTopic topic = lookupTopic(path, requiredType, callback);
        if (topic != null) {
            set(topic, value, constraint, callback);
        }
    }

    /**
     * Set a value in the specified topic.
     *
     * @param topic The topic.
     * @param value The value to set.
     * @param constraint The constraint to check the topic against.
     * @param callback The callback to notify for response events.
     */
    protected final void set(UniversalTopic topic, IBytes value, UpdateConstraint constraint,
        CommandService.ServiceCallback<Void> callback) {
        // The result is mapped to null so the Void callback sees only completion or failure.
        callback.bind(setAsync(topic, value, constraint).thenApply(x -> null));
    }

    private CompletionStage<?> setAsync(UniversalTopic topic, IBytes value, UpdateConstraint constraint) {
        // The constraint check and the start of the set happen under one monitor. No other code
        // locking the topic object can change it in between, but the returned future may complete
        // after the lock is released.
        synchronized (topic) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                // An unsatisfied constraint is returned as a failed future, not thrown, so the
                // bound callback reports it.
                return CompletableFutures.failedFuture(
                    new UnsatisfiedConstraintException(
                        "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied"));
            }
            return topic.setAsync(OperationType.APPLICATION, value);
        }
    }

    @Override
    public void createUpdateStream(String path,
        TopicType requiredType,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {
        final UniversalTopic topic = lookupTopic(path, requiredType, callback);
        if (topic != null) {
            // Both the partition id and the stream generation are passed as -1 for requests coming
            // through this entry point.
            createUpdateStream(topic, constraint, callback, -1, -1);
        }
    }

    /**
     * CreateUpdateStream within the specified topic.
     *
     * @param topic The topic.
     * @param constraint The constraint to check the topic against.
     * @param callback The callback to notify for response events.
     * @param partitionId The partition id for distributed updates.
     * @param streamGeneration The stream generation counter for distributed updates.
     */
    protected final void createUpdateStream(
        UniversalTopic topic,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback,
        int partitionId,
        int streamGeneration) {
        // The stream is created under the same lock as the constraint check, so no update locking
        // the topic object can slip in between them.
        synchronized (topic) {
            if (constraintEvaluator.isSatisfied(constraint, topic)) {
                callback.respond(new CreateUpdateStreamResponse(
                    topic.createUpdateStream(partitionId, streamGeneration), isRetainsValue(topic), isConflates(topic)));
            } else {
                callback.fail(
                    ErrorReasonException.UNSATISFIED_CONSTRAINT,
                    "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied");
            }
        }
    }

    @Override
    public void createUpdateStreamAndSet(String path,
        TopicType requiredType,
        IBytes value,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {
        final UniversalTopic topic = lookupTopic(path, requiredType, callback);
        if (topic != null) {
            createUpdateStreamAndSet(topic, value, constraint, -1, -1, callback);
        }
    }

    /**
     * Create update stream and immediately set value within the specified topic, unlike separate
     * createUpdateStream and set calls this will ensure that the
     * response from the createUpdateStream is not sent until after the set, so that messages from the
     * update stream will not be sent out on the stream before the response.
     *
     * @param topic The topic.
     * @param byteValue The byte value to set.
     * @param constraint The constraint to check the topic against.
     * @param partitionId The partition id for distributed updates.
     * @param streamGeneration The stream generation counter for distributed updates.
     * @param callback The callback to notify for response events.
     */
    protected final void createUpdateStreamAndSet(
        UniversalTopic topic,
        IBytes byteValue,
        UpdateConstraint constraint,
        int partitionId,
        int streamGeneration,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {
        callback.bind(createUpdateStreamAndSetAsync(topic, byteValue, constraint, partitionId, streamGeneration));
    }

    private CompletionStage<CreateUpdateStreamResponse> createUpdateStreamAndSetAsync(
        UniversalTopic topic,
        IBytes byteValue,
        UpdateConstraint constraint,
        int partitionId,
        int streamGeneration) {
        // The lock covers the constraint check, the stream creation and the start of the set, as
        // one step.
        synchronized (topic) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                return CompletableFutures.failedFuture(
                    new UnsatisfiedConstraintException(
                        "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied"));
            }

            // The response is built only when the stream set completes, so values sent on the new
            // stream cannot reach the client before the stream id does.
            final UpdateStreamId streamId = topic.createUpdateStream(partitionId, streamGeneration);
            return topic.internalStreamSetValue(OperationType.APPLICATION, streamId, byteValue)
                .thenApply(x -> new CreateUpdateStreamResponse(streamId, isRetainsValue(topic), isConflates(topic)));
        }
    }

    @Override
    public void applyJsonPatch(String path, String patch, UpdateConstraint constraint,
        CommandService.ServiceCallback<Integer> callback) {
        // Passing false rejects a time series topic as incompatible even when its events are JSON.
        final UniversalTopic topic = lookupTopic(path, TopicType.JSON, false, callback);
        if (topic != null) {
            applyJsonPatch(topic, patch, constraint, callback);
        }
    }

    /**
     * Applies a JSON patch to the topic using the JSON patcher provided.
     *
     * @param topic The topic the patch should be applied to.
     * @param patch The JSON patch to apply.
     * @param constraint The constraint to check the topic against.
     * @param callback The callback to notify for response events.
     */
    protected final void applyJsonPatch(
        UniversalTopic topic,
        String patch,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<Integer> callback) {
        PatchOperation[] patchOperations;
        try {
            // The patch is compiled before taking the lock, so a malformed patch is rejected
            // without evaluating the constraint and parsing stays out of the locked section.
            patchOperations = jsonPatcher.compilePatch(patch);
        } catch (JSONPatchException ex) {
            LOG.debug("Attempted to apply invalid patch to '{}'.", topic, ex);
            callback.fail(ErrorReasonException.INVALID_JSON_PATCH, ex.getMessage());
            return;
        }

        // This locks the topic object, the same monitor that set and createUpdateStream lock.
        synchronized (topic) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                LOG.debug("Partial update for topic {} failed due to an unsatisfied update constraint.", topic);
                callback.fail(
                    ErrorReasonException.UNSATISFIED_CONSTRAINT,
                    "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied");
                return;
            }

            applyJsonPatch(topic, patchOperations, callback);
        }
    }

    private void applyJsonPatch(
        UniversalTopic topic,
        PatchOperation[] patchOperations,
        CommandService.ServiceCallback<Integer> callback) {

        // The patch is computed against the pre-commit value. A null value means the topic is
        // unset and the patch fails.
        final IBytes value = topic.getPreCommitBinaryValue();

        if (value == null) {
            LOG.debug("Partial update for topic {} failed because the topic was unset.", topic);
            callback.fail(ErrorReasonException.APPLY_PATCH_FAIL, "Cannot apply patch as topic has no value.");
            return;
        }

        CborIndex index;
        try {
            // A clone of the cached index is passed to calculateDelta, and that same clone is
            // later cached against the patched value.
            index = indexCache.getClone(value);
        } catch (IOException e) {
            LOG.debug("Partial update for topic {} failed because the topic did not contain valid CBOR.", topic);
            callback.fail(ErrorReasonException.APPLY_PATCH_FAIL, "Topic did not contain valid CBOR.");
            return;
        }

        final IBytes delta;

        try {
            delta = jsonPatcher.calculateDelta(value, index, patchOperations);
        } catch (JSONPatchException ex) {
            LOG.debug("Patch targeting '{}' failed : " + ex.getMessage(), topic, ex);
            // A failed patch operation is sent as a normal response carrying getFailedOperation(),
            // not as a failure.
            callback.respond(ex.getFailedOperation());
            return;
        }

        final CompletionStage<IBytes> result = topic.applyPatchDelta(OperationType.APPLICATION, delta);
        // -1 is the response for a fully applied patch.
        callback.bind(result.thenApply(x -> -1));
        // The index is cached against the patched bytes only once the patch succeeds. putIfAbsent
        // keeps any entry already present for equal bytes.
        result.thenAccept(patched -> {
            assert Objects.nonNull(patched);
            indexCache.putIfAbsent(
                patched,
                index);
        });
    }

    /**
     * Find a topic.
     *
     * @param path The path of the topic.
     * @param requiredType The required topic type.
     * @param callback The callback to notify for response events.
     * @return Found topic or {@code null}.
     *
     */
    protected final UniversalTopic lookupTopic(String path, TopicType requiredType,
        CommandService.ServiceCallback<?> callback) {
        return lookupTopic(path, requiredType, true, callback);
    }

    /**
     * Find a topic.
     *
     * @param path The path of the topic.
     * @param requiredType The required topic type.
     * @param allowTimeSeries Whether a time series topic with an event type matching {@code requiredType} is accepted.
     * @param callback The callback to notify for response events.
     * @return Found topic or {@code null}.
     *
     */
    protected final UniversalTopic lookupTopic(String path, TopicType requiredType,
        boolean allowTimeSeries, CommandService.ServiceCallback<?> callback) {
        Topic topic = topicTree.findTopic(path);
        if (topic == null || topic.isRemoved()) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No topic is bound to path " + path);
            return null;
        }
        // The permission check runs after the existence check and before the type check. A missing
        // path therefore fails without any permission check.
        checkPermissions(topic);
        TopicType actualType = topic.getTopicType();
        // With allowTimeSeries set, a time series topic matches when its event type matches
        // requiredType. A topic that is not a UniversalTopic always fails as incompatible, even if
        // its type matches.
        if (actualType == TopicType.TIME_SERIES && allowTimeSeries) {
            final TimeSeriesTopic ts = (TimeSeriesTopic) topic;
            if (isTimeseriesEventType(ts, requiredType)) {
                return ts;
            }
            callback.fail(ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Operation can not be applied to topic '" + path
                    + "' because it has the event type " + DataTypesImpl.toTopicType(ts.getValueDataType())
                    + " instead of " + requiredType);
            return null;
        } else if (topic instanceof UniversalTopic && requiredType == actualType) {
            return (UniversalTopic) topic;
        } else {
            callback.fail(ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Operation can not be applied to topic " + path
                    + " because it has the type " + actualType
                    + " instead of " + requiredType);
            return null;
        }
    }

    /**
     * Gets whether the timeseries topic is of a given event value type.
     *
     * @param topic The timeseries topic
     * @param desired The topic type to check for
     * @return true if the topic event value type has the same name as the supplied {@code desired} type.
     */
    private static boolean isTimeseriesEventType(TimeSeriesTopic topic, TopicType desired) {
        // Compares the enum constant name with the data type name, ignoring case.
        return desired.name().equalsIgnoreCase(topic.getValueDataType().getTypeName());
    }

    /**
     * Check whether the topic retains the last value. A time series topic retains events, not the
     * values its update stream sets, so the stream sends each value whole, not as a delta.
     *
     * @param topic The topic.
     * @return {@code true} if the topic retains the last value.
     */
    private static boolean isRetainsValue(UniversalTopic topic) {
        return topic.getTopicSpecification().retainsValue() && !(topic instanceof TimeSeriesTopic);
    }

    /**
     * Check whether the topic conflates updates.
     *
     * @param topic The topic.
     * @return {@code true} if the topic conflates updates.
     */
    private static boolean isConflates(UniversalTopic topic) {
        // Any conflation policy other than OFF counts as conflating.
        return topic.getTopicSpecification().getConflationPolicy() != InternalTopicSpecification.ConflationPolicy.OFF;
    }

    /**
     * Performs the permission check.
     *
     * @param topic The topic the action targets.
     */
    private static void checkPermissions(
        @PathPermissions(value = PathPermission.UPDATE_TOPIC, unless = "isTopicOwner(topic)") Topic topic) {

        AccessControl.check(
            permissions,
            topic,
            isTopicOwner(topic)
        );
    }

    /**
     * @param topic The topic the action targets.
     * @return A predicate that tests whether the user is the owner of the inspected topic.
     */
    private static Predicate<AuthenticatedPrincipal> isTopicOwner(Topic topic) {
        // Ownership is decided by the topic itself for each principal tested.
        return topic::isPrincipalAuthorised;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
