package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.GuardedBy;

/**
 * Behaviour of an update stream that has no stream at the server yet. The
 * first set or validate asks the server to create the stream; sets and
 * validations made while that request is outstanding are replayed, in order,
 * on the state the stream moves to when the server responds.
 *
 * @param <T> the value type
 */
abstract class AbstractNewStream<T> implements InternalUpdateStream<T> {

    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> setService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final DataType<T> dataType;
    private final BiFunction<T, T, IBytes> toDeltaOrValueBytes;
    private final UpdateStreamImpl<T> stream;

    /**
     * The future of the request sent to create the stream, or null if none was sent.
     */
    @GuardedBy("stream")
    private CompletableFuture<TopicCreationResult> creation;

    /**
     * Whether the request sent to create the stream set a value.
     */
    @GuardedBy("stream")
    private boolean creationSets;

    @GuardedBy("stream")
    private T value;

    /**
     * The value that the request sent to create the stream set, which the stream's next delta is
     * computed from.
     */
    @GuardedBy("stream")
    private T createdValue;

    /**
     * The operations made while the creation request is outstanding.
     */
    @GuardedBy("stream")
    private final List<Runnable> deferred = new ArrayList<>(0);

    AbstractNewStream(
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        DataType<T> dataType,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream) {

        this.validateService = validateService;
        this.setService = setService;
        this.updateService = updateService;
        this.dataType = dataType;
        this.toDeltaOrValueBytes = toDeltaOrValueBytes;
        this.stream = stream;
    }

    /**
     * Send the request that creates the stream and sets its first value.
     *
     * @param valueBytes the value
     * @return the future of the response
     */
    abstract CompletableFuture<? extends CreateUpdateStreamResponse> sendCreateAndSet(IBytes valueBytes);

    /**
     * Send the request that creates the stream without setting a value.
     *
     * @return the future of the response
     */
    abstract CompletableFuture<? extends CreateUpdateStreamResponse> sendCreate();

    /**
     * @param response the response to the creation of the stream
     * @return the result told to the caller of the first set or validate
     */
    abstract TopicCreationResult creationResult(CreateUpdateStreamResponse response);

    @Override
    public T get() {
        synchronized (stream) {
            return value;
        }
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T newValue) {
        synchronized (stream) {
            if (creation != null) {
                // The value becomes visible at once; it is sent once the stream exists.
                value = newValue;
                return defer(() -> stream.set(newValue));
            }
            // The data type rejects a null value it cannot write with IllegalArgumentException.
            final IBytes valueBytes = (IBytes) dataType.toBytes(newValue);
            value = newValue;
            createdValue = newValue;
            creationSets = true;
            creation = new CompletableFuture<>();
            final CompletableFuture<TopicCreationResult> result = creation;
            sendCreateAndSet(valueBytes).whenComplete((response, ex) -> {
                if (ex == null) {
                    stream.onSetComplete(response);
                }
                else {
                    stream.onSetFailed(ex);
                }
            });
            return result;
        }
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        synchronized (stream) {
            if (creation != null) {
                return defer(stream::validate);
            }
            creationSets = false;
            creation = new CompletableFuture<>();
            final CompletableFuture<TopicCreationResult> result = creation;
            sendCreate().whenComplete((response, ex) -> {
                if (ex == null) {
                    stream.onValidateComplete(response);
                }
                else {
                    stream.onValidateFailed(ex);
                }
            });
            return result;
        }
    }

    /**
     * Defer an operation until the stream has been created or has failed.
     */
    @GuardedBy("stream")
    private CompletableFuture<TopicCreationResult> defer(
        java.util.function.Supplier<CompletableFuture<TopicCreationResult>> operation) {

        final CompletableFuture<TopicCreationResult> result = new CompletableFuture<>();
        deferred.add(() -> operation.get().whenComplete((r, ex) -> {
            if (ex == null) {
                result.complete(r);
            }
            else {
                result.completeExceptionally(ex);
            }
        }));
        return result;
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        synchronized (stream) {
            if (creation == null || !creationSets) {
                return true;
            }
            // A topic that retains values is sent deltas where smaller; other topics are sent
            // each value in full.
            stream.setDelegate(
                new SetStream<>(
                    stream,
                    response,
                    validateService,
                    response.isRetainsValue() ? updateService : setService,
                    response.isRetainsValue() ? toDeltaOrValueBytes : this::toValueBytes,
                    createdValue));
            creation.complete(creationResult(response));
            replay();
        }
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        synchronized (stream) {
            if (creation == null || !creationSets) {
                return true;
            }
            stream.setDelegate(new InvalidSetStream<>(ex, value));
            creation.completeExceptionally(ex);
            replay();
        }
        return true;
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        synchronized (stream) {
            if (creation == null || creationSets) {
                return true;
            }
            // No value has been sent, so the first value set on the stream is sent in full.
            stream.setDelegate(
                new SetStream<>(
                    stream,
                    response,
                    validateService,
                    setService,
                    this::toValueBytes,
                    value));
            creation.complete(creationResult(response));
            replay();
        }
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        synchronized (stream) {
            if (creation == null || creationSets) {
                return true;
            }
            stream.setDelegate(new InvalidUnsetStream<>(ex));
            creation.completeExceptionally(ex);
            replay();
        }
        return true;
    }

    private IBytes toValueBytes(T oldValue, T newValue) {
        return (IBytes) dataType.toBytes(newValue);
    }

    @GuardedBy("stream")
    private void replay() {
        final List<Runnable> operations = new ArrayList<>(deferred);
        deferred.clear();
        operations.forEach(Runnable::run);
    }
}
