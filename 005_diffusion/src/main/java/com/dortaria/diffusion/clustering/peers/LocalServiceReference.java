/*
 * Runs commands against a command service in this process and adapts its callback to the three
 * ServiceReference forms: a caller callback, a future, or a future with translated failures. Every
 * call passes a null session to the service, so services reached through here must accept having
 * no session. A failure reported as an error reason and description is turned into an API
 * exception before it reaches the caller.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * A local reference to a command service.
 *
 */
@Immutable
final class LocalServiceReference<C, R> implements ServiceReference<C, R> {

    private final CommandService<C, R, Object> service;

    LocalServiceReference(CommandService<C, R, Object> service) {
        this.service = service;
    }

    @Override
    public Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
        // The service may answer before or after this returns; either way Cancellable.NONE is
        // returned, so the request cannot be cancelled through this handle.
        service.onRequest(null, request, new CommandService.ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                callback.onResponse(response);
            }

            @Override
            public void fail(ErrorReason errorReason, String description) {
                // The error reason and description are converted into an API exception before the
                // caller sees them.
                callback.onFailure(ErrorReasonException.toApiException(errorReason, description));
            }
        });
        return Cancellable.NONE;
    }

    @Override
    public CompletableFuture<R> sendCommand(C request) {
        CompletableFuture<R> future = new WaitProtectedCompletableFuture<>();
        service.onRequest(null, request, new CommandService.ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                future.complete(response);
            }

            @Override
            public void fail(ErrorReason errorReason, String description) {
                // The caller's future fails with the same API exception the callback form would
                // receive.
                future.completeExceptionally(ErrorReasonException.toApiException(errorReason, description));
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<R> sendCommand(C request, UnaryOperator<Throwable> exceptionTranslation) {
        CompletableFuture<R> future = new WaitProtectedCompletableFuture<>();
        service.onRequest(null, request, new CommandService.ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                future.complete(response);
            }

            @Override
            public void fail(ErrorReason errorReason, String description) {
                // Only failures pass through the translator; a successful response completes the
                // future unchanged.
                future.completeExceptionally(
                    exceptionTranslation.apply(ErrorReasonException.toApiException(errorReason, description))
                );
            }
        });
        return future;
    }
}
