package com.dortaria.diffusion.command.sender;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

/**
 * A {@link ServiceReference} allows command requests to be sent to a particular service.
 *
 * @param <C> the type of command requests for the service
 * @param <R> the type of command responses from the service
 */
public interface ServiceReference<C, R> {

    /**
     * Send a command request to the {@link ServiceReference}.
     *
     * @param request the request to send to the service
     * @return a {@link CompletableFuture} that completes when the command has been sent and the response received.
     * @see #sendCommand(Object, UnaryOperator)
     */
    CompletableFuture<R> sendCommand(C request);

    /**
     * Send a command request to the {@link ServiceReference}. The {@link CompletableFuture} returned can be used to
     * find out whether an exception has occurred and also to obtain the response if required.
     * <p>
     * If a command has failed for some reason then the resulting {@link CompletableFuture} will complete
     * exceptionally.
     * <p>
     * If the command was sent and the response was received successfully then the {@link CompletableFuture} can be used
     * to obtain the response.
     *
     * @param request the request to send to the service
     * @param exceptionTranslation unary operator to translate a {@link Throwable} to something else. You can use
     *                             {@link UnaryOperator#identity()} if no translation is required.
     * @return a {@link CompletableFuture} that completes when the command has been sent and the response received.
     */
    CompletableFuture<R> sendCommand(C request, UnaryOperator<Throwable> exceptionTranslation);
}
