package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * An invalid update stream. Does not have an id. Exception passed to
 * the constructor has occurred from the client side.
 *
 */
@Immutable
final class InvalidSetStream<T> implements InternalUpdateStream<T> {
    /**
     * Completed exceptionally in the constructor and never completed again, so every set and
     * validate call fails with the same client-side cause.
     */
    private final CompletableFuture<TopicCreationResult> result = new CompletableFuture<>();
    private final T currentValue;

    /**
     * Constructor.
     *
     * @param e  the exception which has occurred on the client side
     * @param currentValue  the current value
     */
    InvalidSetStream(Throwable e, T currentValue) {
        result.completeExceptionally(new InvalidUpdateStreamException(e));
        this.currentValue = currentValue;
    }

    @Override
    public T get() {
        return currentValue;
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        // Each caller gets its own dependent future, so completing or cancelling the returned one
        // leaves the shared result unchanged.
        return result.thenApply(Function.identity());
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        // Returning true ends the retry loop in UpdateStreamImpl. Returning false would make that
        // loop spin, because this delegate never changes.
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        return true;
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        return result;
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        return true;
    }

}
