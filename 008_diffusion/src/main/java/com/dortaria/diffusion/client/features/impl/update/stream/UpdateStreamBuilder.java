package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.InternalRetryPolicy;
import com.dortaria.diffusion.client.features.RecoverableUpdateStream;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * The builder for the update stream. Accumulates the optional parameters while
 * the {@link UpdateStream} is constructed.
 *
 */
@NotThreadSafe
public final class UpdateStreamBuilder implements UpdateStream.Builder {

    /**
     * The default specification, i.e. no {@link TopicSpecification}.
     */
    private static final TopicSpecification DEFAULT_SPECIFICATION = null;

    /**
     * The default update constraint. It allows any updates to the topic.
     */
    private static final UpdateConstraint DEFAULT_CONSTRAINT = Unconstrained.get();

    /**
     * Whether to suppress deltas by default i.e. false i.e. allow deltas.
     */
    private static final boolean DEFAULT_SUPPRESS_DELTAS = false;

    /**
     * The create update stream service reference.
     */
    private final ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createStreamService;

    /**
     * The create update stream and set service reference.
     */
    private final ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse>
            createStreamAndSetService;

    /**
     * The update stream add topic service reference.
     */
    private final ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService;

    /**
     * The update stream add and set topic service reference.
     */
    private final ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService;

    /**
     * The validate update stream service reference.
     */
    private final ServiceReference<UpdateStreamId, Void> validateService;

    /**
     * The set update stream service reference.
     */
    private final ServiceReference<UpdateStreamRequest, Void> setService;

    /**
     * The set update stream delta service reference.
     */
    private final ServiceReference<UpdateStreamRequest, Void> deltaService;

    /**
     * The mapping from {@link TopicType} to {@link DataType}.
     */
    private final TopicTypeToDataType topicTypeToDataType;

    /**
     * All {@link DataTypes data types}.
     */
    private final DataTypes dataTypes;

    /**
     * The {@link TopicSpecification} used to create topic on the server.
     */
    private TopicSpecification theTopicSpecification = DEFAULT_SPECIFICATION;

    /**
     * The {@link UpdateConstraint} applied to the updates.
     */
    private UpdateConstraint theUpdateConstraint = DEFAULT_CONSTRAINT;

    /**
     * The flag indicating whether deltas should be suppressed. True means no
     * delta will be produced i.e. the full value is set.
     */
    private boolean theSuppressDeltas = DEFAULT_SUPPRESS_DELTAS;

    /**
     * Constructor.
     *
     * @param createStreamService the CreateUpdateStreamRequest service reference
     * @param streamAddTopicService the UpdateStreamAddTopicRequest service reference
     * @param validateService the UpdateStreamValidate service reference
     * @param setService the UpdateStreamSet service reference
     * @param deltaService the UpdateStreamDelta service reference
     */
    public UpdateStreamBuilder(
            ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createStreamService,
            ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createStreamAndSetService,
            ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService,
            ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService,
            ServiceReference<UpdateStreamId, Void> validateService,
            ServiceReference<UpdateStreamRequest, Void> setService,
            ServiceReference<UpdateStreamRequest, Void> deltaService,
            TopicTypeToDataType topicTypeToDataType,
            DataTypes dataTypes) {

        this.createStreamService = createStreamService;
        this.createStreamAndSetService = createStreamAndSetService;
        this.streamAddTopicService = streamAddTopicService;
        this.streamAddAndSetTopicService = streamAddAndSetTopicService;
        this.validateService = validateService;
        this.setService = setService;
        this.deltaService = deltaService;
        this.topicTypeToDataType = topicTypeToDataType;
        this.dataTypes = dataTypes;
    }

    @Override
    public UpdateStream.Builder specification(TopicSpecification topicSpecification) {
        // Null is accepted and selects the no-specification path in build.
        this.theTopicSpecification = topicSpecification;
        return this;
    }

    @Override
    public UpdateStream.Builder constraint(UpdateConstraint updateConstraint) {
        // Null is normalised to Unconstrained, so streams are always given a non-null constraint.
        this.theUpdateConstraint = updateConstraint == null
                ? Unconstrained.get()
                : updateConstraint;
        return this;
    }

    @Override
    public UpdateStream.Builder suppressDeltas(boolean suppressDeltas) {
        this.theSuppressDeltas = suppressDeltas;
        return this;
    }

    @Override
    public UpdateStream.Builder reset() {
        // Restores only the optional parameters. The service references are left unchanged.
        theTopicSpecification = DEFAULT_SPECIFICATION;
        theUpdateConstraint = DEFAULT_CONSTRAINT;
        theSuppressDeltas = DEFAULT_SUPPRESS_DELTAS;
        return this;
    }

    @Override
    public <T> UpdateStream<T> build(String path, Class<T> valueClass) {
        Objects.requireNonNull(path, "path is null");
        Objects.requireNonNull(valueClass, "value class is null");

        // Without a specification, the stream is created for the path alone. With one, the
        // specification is sent when the topic is added.
        return theTopicSpecification == null
                ? createUpdateStream(path, valueClass, theUpdateConstraint)
                : createUpdateStream(path, theTopicSpecification, valueClass, theUpdateConstraint);
    }

    @Override
    public <T> RecoverableUpdateStream<T> build(String path, Class<T> valueClass, RetryStrategy strategy) {
        // NO_RETRY is rejected here, before the strategy is converted to a retry policy.
        if (Objects.requireNonNull(strategy, "strategy is null") == RetryStrategy.NO_RETRY) {
            throw new IllegalArgumentException("NO_RETRY is not allowed");
        }

        return build(path, valueClass, InternalRetryPolicy.fromStrategy(strategy));
    }

    public <T> RecoverableUpdateStream<T> build(String path, Class<T> valueClass, InternalRetryPolicy retryPolicy) {
        // The supplier calls build at each recovery, so it reads the builder's fields as they are
        // at that moment. Changing the specification, constraint or suppressDeltas, or calling
        // reset, after this call affects streams created during recovery. The supplier is also
        // called once immediately, by the constructor.
        return new RecoverableUpdateStreamImpl<>(() -> build(path, valueClass), retryPolicy);
    }

    /**
     * Creates {@link UpdateStream} with no topic specification set. Based on the
     * provided {@code value class}, it sets {@link DataType}, {@link TopicType},
     * the bytes function and {@link UpdateConstraint}.
     *
     * @param path  The topic path
     * @param valueClass  The type of the value for the factory
     * @param updateConstraint  The constraint applied to the updates
     * @param <T>  The type of the value
     * @return A newly created {@link UpdateStream}
     */
    <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass, UpdateConstraint updateConstraint) {
        // The value class determines the data type, the topic type and whether deltas are
        // possible.
        DataType<T> dataType = dataTypes.getByClass(valueClass);
        TopicType topicType = DataTypesImpl.toTopicType(dataType);
        DeltaType<T, BinaryDelta> deltaType = dataType.binaryDeltaType();
        // The suppressDeltas flag is captured at build time, so later builder changes do not
        // affect this stream.
        BiFunction<T, T, IBytes> toDeltaOrValueBytes = getToBytesFunction(dataType, deltaType, theSuppressDeltas);
        // Must agree with the bytes function above: delta bytes go to the delta service and full
        // values go to the set service.
        ServiceReference<UpdateStreamRequest, Void> updateService = getUpdateService(deltaType);

        // The outer stream is passed to its initial delegate, so the delegate can hand the stream
        // to other states later.
        return new UpdateStreamImpl<>(
                stream -> new NewStream<>(
                createStreamService,
                createStreamAndSetService,
                validateService,
                setService,
                updateService,
                path,
                topicType,
                dataType,
                updateConstraint,
                toDeltaOrValueBytes,
                stream));
    }

    /**
     * Creates {@link UpdateStream} with the provided {@link TopicSpecification}
     * and {@code value class}. The provided topic specification must be
     * consistent with the value class.
     *
     * @param path  The topic path
     * @param topicSpecification  The topic specification
     * @param valueClass  The type of the value for the factory
     * @param updateConstraint  The constraint applied to the updates
     * @param <T>  The type of the value
     * @return A newly created {@link UpdateStream}
     */
    <T> UpdateStream<T> createUpdateStream(
            String path,
            TopicSpecification topicSpecification,
            Class<T> valueClass,
            UpdateConstraint updateConstraint) {

        DataType<T> valueDataType = dataTypes.getByClass(valueClass);

        // The data types are compared by identity. For example, a JSON specification with
        // String.class is rejected. Time series topics skip this check.
        if (topicSpecification.getType() != TopicType.TIME_SERIES &&
            topicTypeToDataType.get(topicSpecification.getType()) != valueDataType) {
            throw new IllegalArgumentException("The specification and value have different data types");
        }

        DeltaType<T, BinaryDelta> deltaType = valueDataType.binaryDeltaType();
        BiFunction<T, T, IBytes> toDeltaOrValueBytes = getToBytesFunction(valueDataType, deltaType, theSuppressDeltas);
        ServiceReference<UpdateStreamRequest, Void> updateService = getUpdateService(deltaType);

        return new UpdateStreamImpl<>(
                stream ->  new NewAddAndSetStream<>(
                streamAddTopicService,
                streamAddAndSetTopicService,
                validateService,
                setService,
                updateService,
                path,
                topicSpecification,
                valueDataType,
                updateConstraint,
                toDeltaOrValueBytes,
                stream));
    }

    /**
     * Gets the update stream service.
     *
     * @param deltaType  The delta type
     * @param <T>  The type of the value
     * @return UpdateStreamDelta if supported, UpdateStreamSet otherwise
     */
    private <T> ServiceReference<UpdateStreamRequest, Void> getUpdateService(DeltaType<T, BinaryDelta> deltaType) {
        // Uses the same condition as getToBytesFunction. If the two conditions diverged, the
        // server would receive delta bytes on the set service or full values on the delta service.
        return (deltaType == null || theSuppressDeltas)
                ? setService
                : deltaService;
    }

    /**
     * Creates the function which produces either the binary delta (between the
     * old and the new value) or a new full value.
     *
     * @param dataType  The data type of the value
     * @param deltaType  The delta type of the value
     * @param suppressDeltas Whether the full value is always produced
     * @param <T>  The type of the value
     * @return new BiFunction
     */
    private static <T> BiFunction<T, T, IBytes> getToBytesFunction(
            DataType<T> dataType,
            DeltaType<T, BinaryDelta> deltaType,
            boolean suppressDeltas) {
        // A null delta type means the data type has no binary deltas, so the full value is always
        // sent.
        if (deltaType == null || suppressDeltas) {
            return (oldValue, newValue) -> {
                // The old value is ignored, so every update carries the complete new value.
                return (IBytes) dataType.toBytes(newValue);
            };
        }
        else {
            return (oldValue, newValue) -> {
                // The delta runs from the previous value to the new one. Its bytes are sent
                // instead of the full value.
                BinaryDelta delta = deltaType.diff(oldValue, newValue);
                return (IBytes) deltaType.toBytes(delta);
            };
        }
    }

    /**
     * Gets {@link TopicSpecification} for the UpdateStream.
     *
     * @return the topic specification
     */
    TopicSpecification getSpecification() {
        return theTopicSpecification;
    }

    /**
     * Gets {@link UpdateConstraint} for the UpdateStream.
     *
     * @return the update constraint
     */
    UpdateConstraint getConstraint() {
        return theUpdateConstraint;
    }

    /**
     * Gets whether deltas have been suppressed.
     *
     * @return the current value
     */
    boolean getSuppressDeltas() {
        return theSuppressDeltas;
    }
}
