package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.GuardedBy;

/**
 * A valid update stream: the stream exists at the server. A failed set or
 * validation makes the stream invalid.
 *
 * @param <T> the value type
 */
final class SetStream<T> implements InternalUpdateStream<T> {

    private final UpdateStreamImpl<T> stream;
    private final CreateUpdateStreamResponse response;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final BiFunction<T, T, IBytes> toBytes;

    @GuardedBy("stream")
    private T currentValue;

    /**
     * Constructor.
     *
     * @param stream the stream this is a state of
     * @param response the server's response to the creation of the stream
     * @param validateService validates the stream
     * @param updateService sends each update
     * @param toBytes computes the bytes of an update from the old and new values
     * @param currentValue the value last set, or null
     */
    SetStream(
        UpdateStreamImpl<T> stream,
        CreateUpdateStreamResponse response,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        BiFunction<T, T, IBytes> toBytes,
        T currentValue) {

        this.stream = stream;
        this.response = response;
        this.validateService = validateService;
        this.updateService = updateService;
        this.toBytes = toBytes;
        this.currentValue = currentValue;
    }

    @Override
    public T get() {
        synchronized (stream) {
            return currentValue;
        }
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        synchronized (stream) {
            final IBytes update = toBytes.apply(currentValue, value);
            currentValue = value;
            return updateService
                .sendCommand(new UpdateStreamRequest(response.getStreamId(), update))
                .whenComplete((r, ex) -> {
                    if (ex != null) {
                        stream.onSetFailed(ex);
                    }
                })
                .thenApply(r -> TopicCreationResult.EXISTS);
        }
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        return validateService
            .sendCommand(response.getStreamId())
            .whenComplete((r, ex) -> {
                if (ex != null) {
                    stream.onValidateFailed(ex);
                }
            })
            .thenApply(r -> TopicCreationResult.EXISTS);
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse streamResponse) {
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        synchronized (stream) {
            // Only the state that failed is replaced; a later state is left alone.
            stream.casDelegate(this, new InvalidSetStream<>(ex, currentValue));
        }
        return true;
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse streamResponse) {
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        synchronized (stream) {
            stream.casDelegate(this, new InvalidSetStream<>(ex, currentValue));
        }
        return true;
    }
}
