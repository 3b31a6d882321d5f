package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

/**
 * Used to register a {@link ClientControl.QueueEventHandler}.
 *
 */
public interface QueueEventHandlerRegistration {

    /**
     * Register a {@link ClientControl.QueueEventHandler}.
     *
     * @param newHandler a non-null handler
     */
    public void registerQueueEventHandler(ClientControl.QueueEventHandler newHandler);
}
