package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.concurrent.CompletableFuture;

/**
 * Registration of a queue event handler.
 *
 */
public interface QueueEventHandlerRegistration {

    /**
     * Register a queue event handler.
     *
     * @param handler handler to register
     *
     * @return A {@link CompletableFuture} contains the created {@link Registration}
     */
    CompletableFuture<Registration> registerQueueEventHandler(ClientControl.QueueEventStream handler);

}
