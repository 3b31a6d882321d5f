package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Registers the session's streams of events about other sessions with the server.
 */
public interface SessionEventRegistration {

    /**
     * Register a stream of session events.
     *
     * @param stream the stream
     * @param parameters selects the sessions and the properties
     * @return completes with the registration when the server has accepted it
     */
    CompletableFuture<Registration> registerSessionEventStream(
        ClientControl.SessionEventStream stream, ClientControl.SessionEventParameters parameters);

    /**
     * Register a stream of session property events.
     *
     * @param stream the stream
     * @param requiredProperties the properties to notify
     * @return completes with the registration when the server has accepted it
     */
    CompletableFuture<Registration> registerSessionPropertiesStream(
        ClientControl.SessionPropertiesStream stream, Set<String> requiredProperties);
}
