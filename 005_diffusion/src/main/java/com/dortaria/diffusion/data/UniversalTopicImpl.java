package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a topic that holds its own value: the topic types that can be updated with
 * values and binary deltas (see {@link TopicFactoryImpl}).
 * <P>
 * An update is accepted as the pre-commit value at once, logged through the recovery logger, and
 * committed (retained, published to the multiplexers and passed to topic views) by the logger's
 * after action.
 *
 * @param <V> the value type of the topic's data type
 */
@ThreadSafe
public class UniversalTopicImpl<V> extends ReferenceSourceImpl implements UniversalTopic {

    private static final Logger LOG = I18nLogger.getLogger(UniversalTopicImpl.class);

    private final boolean isReplicated;

    private final TopicRemovalMonitor theTopicRemovalMonitor;

    private final InternalTopicSpecification<V> theSpecification;

    /**
     * False for topics with the DONT_RETAIN_VALUE property.
     */
    private final boolean isRetainsValue;

    /**
     * True for topics with the PUBLISH_VALUES_ONLY property.
     */
    private final boolean isPublishValuesOnly;

    /**
     * The committed value, or null if the topic has none.
     */
    @GuardedBy("lock()")
    private IBytes theValue;

    /**
     * The latest accepted value, which may not be committed yet.
     */
    @GuardedBy("lock()")
    private IBytes thePreCommitValue;

    /**
     * The instance of the only valid update stream; 0 before the first one is created.
     */
    @GuardedBy("lock()")
    private int theStreamInstance;

    /**
     * The value that the valid update stream last set, which its deltas are computed from.
     */
    @GuardedBy("lock()")
    private IBytes theStreamValue;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param context the topic context
     * @param topicId the topic id
     * @param initialState the initial topic state
     * @param isReplicated whether the topic is replicated
     * @param specification the interned specification
     * @param topicRemovalMonitor the removal monitor
     */
    public UniversalTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<V> specification,
        TopicRemovalMonitor topicRemovalMonitor) {
        this(path, context, topicId, initialState, isReplicated, specification, topicRemovalMonitor, null);
    }

    /**
     * Constructor for a topic that starts with a value that has not been published.
     *
     * @param path the topic path
     * @param context the topic context
     * @param topicId the topic id
     * @param initialState the initial topic state
     * @param isReplicated whether the topic is replicated
     * @param specification the interned specification
     * @param topicRemovalMonitor the removal monitor
     * @param initialValue the initial value, or null
     */
    public UniversalTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<V> specification,
        TopicRemovalMonitor topicRemovalMonitor,
        IBytes initialValue) {
        super(path, context, topicId, initialState, specification);
        this.isReplicated = isReplicated;
        theTopicRemovalMonitor = topicRemovalMonitor;
        theSpecification = specification;
        isRetainsValue = !"true".equals(specification.getProperties().get("DONT_RETAIN_VALUE"));
        isPublishValuesOnly = "true".equals(specification.getProperties().get("PUBLISH_VALUES_ONLY"));
        theValue = isRetainsValue ? initialValue : null;
        thePreCommitValue = theValue;
    }

    /**
     * @param topicType a topic type
     * @return true if the type's data type serialises a null value
     */
    public static boolean supportsNullValues(TopicType topicType) {
        return topicType == TopicType.STRING || topicType == TopicType.INT64 || topicType == TopicType.DOUBLE;
    }

    /**
     * Compares two values and calls back with the cheapest way to send the new one.
     *
     * @param deltaType the binary delta type, or null if the data type has none (a changed value is sent whole)
     * @param path the topic path, for logging
     * @param oldValue the old value
     * @param newValue the new value
     * @param onNoChange called if the values are the same
     * @param onDelta called with the serialised delta if a delta is cheaper than the value
     * @param onValue called if the whole value should be sent
     * @param <T> the value type
     */
    public static <T> void diff(
        DeltaType<T, BinaryDelta> deltaType,
        String path,
        T oldValue,
        T newValue,
        Runnable onNoChange,
        Consumer<IBytes> onDelta,
        Runnable onValue) {
        if (deltaType == null) {
            if (oldValue.equals(newValue)) {
                onNoChange.run();
            }
            else {
                onValue.run();
            }
            return;
        }
        try {
            final BinaryDelta delta = deltaType.diff(oldValue, newValue);
            if (!delta.hasChanges()) {
                onNoChange.run();
                return;
            }
            if (!deltaType.isValueCheaper(newValue, delta)) {
                onDelta.accept(IBytes.toIBytes(deltaType.toBytes(delta)));
                return;
            }
        }
        catch (InvalidDataException e) {
            LOG.debug("{}: could not calculate delta", path, e);
        }
        onValue.run();
    }

    protected final DataType<V> getDataType() {
        return theSpecification.getDataType();
    }

    @Override
    public final boolean isReplicated() {
        return isReplicated;
    }

    @Override
    public final TopicRemovalMonitor getTopicRemovalMonitor() {
        return theTopicRemovalMonitor;
    }

    @Override
    public IBytes getRetainedBinaryValue() {
        synchronized (lock()) {
            return theValue;
        }
    }

    @Override
    public IBytes getBinaryValueForTopicViewEvaluations() {
        return getRetainedBinaryValue();
    }

    @Override
    public IBytes getPreCommitBinaryValue() {
        synchronized (lock()) {
            return thePreCommitValue;
        }
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        final IBytes value = getRetainedBinaryValue();
        if (value == null) {
            return FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
        }
        return new SimpleTopicSizeInfo(value.length());
    }

    @Override
    public boolean isNullValue(IBytes value) {
        return value == null ||
            supportsNullValues(getTopicType()) && value.equals(getDataType().toBytes(null));
    }

    @Override
    public UpdateResult internalUpdate(OperationType opType, IBytes bytes) {
        synchronized (lock()) {
            mapOnUpdate(opType);
            try {
                getContext().getRecoveryLogger().updateValue(opType, this, bytes);
            }
            catch (NotPartitionOwnerException e) {
                return UpdateResult.fromErrorReason(ErrorReason.CLUSTER_REPARTITION, String.valueOf(e.getMessage()));
            }
            thePreCommitValue = bytes;
            commit(opType == OperationType.CLUSTER_RECOVERY, bytes, null, isRemoved());
            return UpdateResult.SUCCESS;
        }
    }

    @Override
    public CompletionStage<?> updateAsync(OperationType opType, IBytes bytes) {
        return updateAsync(opType, bytes, opType == OperationType.CLUSTER_RECOVERY);
    }

    /**
     * A set other than a session's is that of the add of an existing topic by the cluster (the recovery of its
     * partition, or a replica added again by the partition's owner): it recovers the value the topic may hold.
     */
    @Override
    public CompletionStage<?> setAsync(OperationType opType, IBytes bytes) {
        return updateAsync(opType, bytes, opType != OperationType.APPLICATION);
    }

    private CompletionStage<?> updateAsync(OperationType opType, IBytes bytes, boolean isRecovered) {
        synchronized (lock()) {
            try {
                validate(opType, bytes);
            }
            catch (InvalidDataException e) {
                return CompletableFutures.failedFuture(e);
            }
            if (isRemoved()) {
                return CompletableFutures.failedFuture(
                    new ErrorReasonException(ErrorReasonException.MISSING_TOPIC, "No topic is bound to path " + getPath()));
            }
            mapOnUpdate(opType);
            thePreCommitValue = bytes;
            return getContext().getRecoveryLogger()
                .updateValueAsync(opType, this, bytes, () -> commit(isRecovered, bytes, null, false));
        }
    }

    @Override
    public UpdateResult internalApplyDelta(OperationType opType, IBytes delta) {
        synchronized (lock()) {
            final IBytes newValue;
            try {
                newValue = applyToPreCommitValue(delta);
            }
            catch (InvalidDataException e) {
                return UpdateResult.fromErrorReason(ErrorReason.INVALID_DATA, String.valueOf(e.getMessage()));
            }
            mapOnUpdate(opType);
            try {
                getContext().getRecoveryLogger().updateDelta(opType, this, delta);
            }
            catch (NotPartitionOwnerException e) {
                return UpdateResult.fromErrorReason(ErrorReason.CLUSTER_REPARTITION, String.valueOf(e.getMessage()));
            }
            thePreCommitValue = newValue;
            commit(opType == OperationType.CLUSTER_RECOVERY, newValue, delta, isRemoved());
            return UpdateResult.SUCCESS;
        }
    }

    @Override
    public CompletionStage<?> applyDeltaAsync(OperationType opType, IBytes binaryDelta) {
        return applyPatchDelta(opType, binaryDelta);
    }

    @Override
    public CompletionStage<IBytes> applyPatchDelta(OperationType opType, IBytes binaryDelta) {
        synchronized (lock()) {
            final IBytes newValue;
            try {
                newValue = applyToPreCommitValue(binaryDelta);
                validate(opType, newValue);
            }
            catch (InvalidDataException e) {
                return CompletableFutures.failedFuture(e);
            }
            if (isRemoved()) {
                return CompletableFutures.failedFuture(
                    new ErrorReasonException(ErrorReasonException.MISSING_TOPIC, "No topic is bound to path " + getPath()));
            }
            mapOnUpdate(opType);
            thePreCommitValue = newValue;
            return getContext().getRecoveryLogger()
                .updateDeltaAsync(opType, this, binaryDelta,
                    () -> commit(opType == OperationType.CLUSTER_RECOVERY, newValue, binaryDelta, false))
                .thenApply(x -> newValue);
        }
    }

    /**
     * An update moves the topic to its next state. A topic restored from the file, or recovered
     * from the cluster, is logged under this server's topic id on its first update, so that the
     * next restore applies the update; a replica that took a value from its replication stream is
     * REPLICA_UPDATED, so a recovery of its partition does not take its value for a stale one.
     */
    @GuardedBy("lock()")
    private void mapOnUpdate(OperationType opType) {
        final TopicState oldState = getTopicState();
        final TopicState newState = oldState.nextOnUpdate(opType);
        if (newState != null && newState != oldState && casState(oldState, newState)) {
            getContext().getRecoveryLogger().addMappingRecord(opType, oldState, this);
        }
    }

    /**
     * @throws InvalidDataException if a session sets a value that is not valid for the data type
     * of a topic with the VALIDATE_VALUES property
     */
    private void validate(OperationType opType, IBytes value) {
        if (opType == OperationType.APPLICATION && theSpecification.validatesValues()) {
            getDataType().validate(value);
        }
    }

    /**
     * @throws InvalidDataException if there is no value to apply the delta to, or the delta is
     * not valid for it
     */
    @GuardedBy("lock()")
    private IBytes applyToPreCommitValue(IBytes delta) {
        if (thePreCommitValue == null) {
            throw new InvalidDataException("Topic " + getPath() + " has no value to apply a delta to");
        }
        final DeltaType<Bytes, BinaryDelta> deltaType = getDataType().serializedBinaryDeltaType();
        return IBytes.toIBytes(deltaType.apply(thePreCommitValue, deltaType.readDelta(delta)));
    }

    @Override
    public UpdateStreamId createUpdateStream(int partitionId, int generation) {
        synchronized (lock()) {
            theStreamInstance++;
            theStreamValue = thePreCommitValue;
            // A negative partition id marks a stream that is not clustered.
            return partitionId < 0 ?
                new UpdateStreamId(getTopicId(), theStreamInstance) :
                new UpdateStreamId(getTopicId(), theStreamInstance, partitionId, generation);
        }
    }

    @Override
    public boolean isStreamValid(UpdateStreamId streamId) {
        synchronized (lock()) {
            return !isRemoved() &&
                streamId.getTopicId() == getTopicId() &&
                streamId.getInstanceId() == theStreamInstance;
        }
    }

    @Override
    public CompletionStage<?> internalStreamSetValue(OperationType opType, UpdateStreamId streamId, IBytes bytes) {
        synchronized (lock()) {
            if (!isStreamValid(streamId)) {
                return CompletableFutures.failedFuture(
                    new InvalidUpdateStreamException("The update stream for " + getPath() + " is not valid"));
            }
            final CompletionStage<?> result = setAsync(opType, bytes);
            theStreamValue = thePreCommitValue;
            return result;
        }
    }

    @Override
    public CompletionStage<?> internalStreamApplyDelta(
        OperationType opType,
        UpdateStreamId streamId,
        IBytes deltaBytes) {
        synchronized (lock()) {
            if (!isStreamValid(streamId)) {
                return CompletableFutures.failedFuture(
                    new InvalidUpdateStreamException("The update stream for " + getPath() + " is not valid"));
            }
            final CompletionStage<?> result;
            if (thePreCommitValue == theStreamValue) {
                result = applyDeltaAsync(opType, deltaBytes);
            }
            else {
                // The delta is from the value the stream last set, not from one set since by other
                // means: the stream's new value is set whole
                final IBytes streamValue;
                try {
                    final DeltaType<Bytes, BinaryDelta> deltaType = getDataType().serializedBinaryDeltaType();
                    streamValue = IBytes.toIBytes(deltaType.apply(theStreamValue, deltaType.readDelta(deltaBytes)));
                }
                catch (InvalidDataException e) {
                    return CompletableFutures.failedFuture(e);
                }
                result = setAsync(opType, streamValue);
            }
            theStreamValue = thePreCommitValue;
            return result;
        }
    }

    @Override
    public LoadMessageFactory createLoadMessageFactory(IBytes initialValue) {
        return mt -> initialValue == null ? TopicLoadMessages.NO_MESSAGES : new TopicLoadMessage(mt, initialValue);
    }

    @Override
    public void storeInitialValue(OperationType opType, IBytes bytes) {
        synchronized (lock()) {
            thePreCommitValue = bytes;
            if (isRetainsValue) {
                storeValue(bytes);
            }
        }
    }

    @Override
    public void publishInitialStatelessValue(IBytes bytes) {
        synchronized (lock()) {
            forEachMultiplexer(state -> state.publishValueStateless(this, bytes));
            evaluateTopicViewsOnUpdate(null, null, null, bytes);
        }
    }

    @Override
    public void rollbackUncommittedUpdates() {
        synchronized (lock()) {
            thePreCommitValue = theValue;
        }
    }

    @Override
    public void setTopicViewReady() {
        markTopicViewReady();
    }

    /**
     * Retains the new value, publishes it (or the delta) to the multiplexers and passes it to the
     * topic views.
     *
     * @param isRecovered whether the cluster recovers the value rather than updates it: a topic that
     * publishes values only publishes nothing for a recovered value equal to the one held
     * @param newValue the new value
     * @param delta the delta that produced it, or null for a full value
     * @param isRemoved whether the topic was removed when the update was accepted: an update
     * accepted before the removal is committed before it, although the removal marks the topic at
     * once and the logger's after action may run later
     */
    private void commit(boolean isRecovered, IBytes newValue, IBytes delta, boolean isRemoved) {
        synchronized (lock()) {
            if (isRemoved || isHeld(newValue)) {
                return;
            }
            // An update restarts the time of a "no updates for" removal policy
            theTopicRemovalMonitor.onUpdate();
            final IBytes oldValue = theValue;
            if (!isRetainsValue) {
                getTopicMetrics().addValueUpdate(newValue.length(), 0);
                forEachMultiplexer(state -> state.publishValueStateless(this, newValue));
                evaluateTopicViewsOnUpdate(null, oldValue, delta, newValue);
                return;
            }
            storeValue(newValue);
            final LoadMessageFactory valueFactory = createLoadMessageFactory(newValue);
            // A topic that publishes values only publishes every value set, save one that the cluster recovers
            // equal to the value held: the comparison below publishes nothing for that
            if (oldValue == null || isPublishValuesOnly && (!isRecovered || !newValue.equals(oldValue))) {
                publishValue(valueFactory, newValue);
            }
            else if (delta != null) {
                if (!newValue.equals(oldValue)) {
                    publishDelta(valueFactory, newValue, delta);
                }
            }
            else {
                diff(
                    getDataType().serializedBinaryDeltaType(),
                    getPath(),
                    oldValue,
                    newValue,
                    () -> { },
                    d -> publishDelta(valueFactory, newValue, d),
                    () -> publishValue(valueFactory, newValue));
            }
            evaluateTopicViewsOnUpdate(null, oldValue, delta, newValue);
        }
    }

    private void publishValue(LoadMessageFactory valueFactory, IBytes value) {
        getTopicMetrics().addValueUpdate(value.length(), 0);
        forEachMultiplexer(state -> state.publishValue(this, valueFactory));
    }

    private void publishDelta(LoadMessageFactory valueFactory, IBytes value, IBytes delta) {
        getTopicMetrics().addDeltaUpdate(value.length(), delta.length());
        if (isReplicated) {
            forEachMultiplexer(state -> state.publishDeltaToSubscribersValueToReplicas(this, valueFactory, delta));
        }
        else {
            forEachMultiplexer(state -> state.publishDelta(this, valueFactory, delta));
        }
    }

    @GuardedBy("lock()")
    private void storeValue(IBytes newValue) {
        final long oldCount = byteCount();
        final int oldValues = getSizeInfo().valueCount();
        onStoreValue(newValue);
        theValue = newValue;
        getTopicMetrics().addBytes(byteCount() - oldCount);
        getTopicMetrics().addValues(getSizeInfo().valueCount() - oldValues);
    }

    /**
     * Called under the lock before a new value is committed: a value the topic holds already is
     * neither retained nor published again. Subclasses that keep more than the retained value
     * override this.
     *
     * @param newValue the new value
     * @return whether the topic holds the value
     */
    @GuardedBy("lock()")
    protected boolean isHeld(IBytes newValue) {
        return false;
    }

    /**
     * Called under the lock before a new value is retained. Subclasses that keep more than the
     * retained value override this.
     *
     * @param newValue the new value
     */
    @GuardedBy("lock()")
    protected void onStoreValue(IBytes newValue) {
        // Only the retained value is kept.
    }

    /**
     * @return the bytes that this topic adds to its metrics; subclasses that override
     * {@link #onStoreValue} override this to match
     */
    protected long byteCount() {
        final IBytes value = getRetainedBinaryValue();
        return value == null ? 0 : value.length();
    }

    @Override
    protected void addToMetrics(TopicMetrics topicMetrics) {
        super.addToMetrics(topicMetrics);
        topicMetrics.addBytes(byteCount());
        topicMetrics.addValues(getSizeInfo().valueCount());
    }

    @Override
    protected void removeFromMetrics(TopicMetrics topicMetrics) {
        super.removeFromMetrics(topicMetrics);
        topicMetrics.addBytes(-byteCount());
        topicMetrics.addValues(-getSizeInfo().valueCount());
    }

    /**
     * @return true if the topic has the PUBLISH_VALUES_ONLY property
     */
    protected final boolean isPublishValuesOnly() {
        return isPublishValuesOnly;
    }

    private void forEachMultiplexer(BroadcastMultiplexerEvent event) {
        getContext().getMultiplexerManager().broadcast(event);
    }
}
