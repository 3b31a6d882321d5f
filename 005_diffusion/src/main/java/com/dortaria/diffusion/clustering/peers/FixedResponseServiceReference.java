/*
 * Answers every command with the one response given at construction. It never inspects the request
 * and never fails.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

/**
 * A service reference that returns a fixed response for every request.
 *
 * @param <C> the command type
 * @param <R> the response type
 *
 */
final class FixedResponseServiceReference<C, R> implements ServiceReference<C, R> {

    private final CompletableFuture<R> future;
    private final R response;

    FixedResponseServiceReference(R response) {
        this.response = response;
        // Built once and handed to every caller of both future forms.
        future = CompletableFuture.completedFuture(response);
    }

    @Override
    public Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
        // The callback is invoked synchronously, before this method returns.
        callback.onResponse(response);
        return Cancellable.NONE;
    }

    @Override
    public CompletableFuture<R> sendCommand(C request) {
        return future;
    }

    @Override
    public CompletableFuture<R> sendCommand(C request, UnaryOperator<Throwable> exceptionTranslation) {
        // The translation is ignored because this future is already completed normally and cannot
        // fail.
        return future;
    }

}
