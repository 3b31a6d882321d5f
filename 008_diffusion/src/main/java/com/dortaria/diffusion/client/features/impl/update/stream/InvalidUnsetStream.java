/*
 * A stream that is failed from the moment it is built. Its single future is completed
 * exceptionally with an InvalidUpdateStreamException that wraps the given cause, so every set and
 * validate call yields a failing future. get has no value to return and throws. Every callback
 * returns true and ignores its argument.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * An invalid update stream. Does not have an id. Valid state is not set.
 *
 */
@Immutable
final class InvalidUnsetStream<T> implements InternalUpdateStream<T> {
    private final CompletableFuture<TopicCreationResult> result = new CompletableFuture<>();

    /**
     * Constructor.
     *
     * @param e  the exception which has occurred on the client side
     */
    InvalidUnsetStream(Throwable e) {
        result.completeExceptionally(new InvalidUpdateStreamException(e));
    }

    @Override
    public T get() {
        throw new IllegalStateException();
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        // thenApply returns a new dependent future, so callers cannot complete or cancel the
        // shared result; it still fails with the same exception.
        return result.thenApply(Function.identity());
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        return true;
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        return result.thenApply(Function.identity());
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
