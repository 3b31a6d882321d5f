package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Registers handlers of the requests that other sessions send to a path.
 */
public interface RequestReceiverRegistration {

    /**
     * Register a request handler.
     *
     * @param topicPath the path
     * @param requestType the class of the requests
     * @param responseType the class of the responses
     * @param requestHandler the handler
     * @param sessionProperties the properties of the sending session to pass to the handler
     * @return completes with the registration when the server has accepted it
     */
    <T, R> CompletableFuture<Registration> registerRequestReceiver(
        String topicPath,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestHandler<T, R> requestHandler,
        List<String> sessionProperties);
}
