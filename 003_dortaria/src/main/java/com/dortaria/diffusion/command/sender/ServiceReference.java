package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

/**
 * Re-usable reference to a service using the defined protocol.
 *
 * @param <C> The request type
 * @param <R> The response type
 */
public interface ServiceReference<C, R> {

    /**
     * Send a command request to the service defined by this reference.
     *
     * @param request The command request
     * @param callback The callback
     */
    Cancellable sendCommand(C request, ReferenceCallback<R> callback);

    /**
     * Send a command request to the service defined by this reference.
     *
     * @param request The command request
     * @return a future that completes with the response, or exceptionally
     *         with the reason for the failure
     */
    default CompletableFuture<R> sendCommand(C request) {
        return sendCommand(request, UnaryOperator.identity());
    }

    /**
     * Send a command request to the service defined by this reference.
     *
     * @param request The command request
     * @param exceptionTranslation applied to the reason for a failure before
     *        the future completes with it
     * @return a future that completes with the response, or exceptionally
     *         with the translated reason for the failure
     */
    default CompletableFuture<R> sendCommand(
        C request,
        UnaryOperator<Throwable> exceptionTranslation) {

        final CompletableFuture<R> result = new CompletableFuture<>();
        sendCommand(request, new ReferenceCallback<R>() {
            @Override
            public void onResponse(R response) {
                result.complete(response);
            }

            @Override
            public void onFailure(Throwable reason) {
                result.completeExceptionally(exceptionTranslation.apply(
                    reason != null ? reason : new ServiceException("Service request failed", null)));
            }
        });
        return result;
    }
}
