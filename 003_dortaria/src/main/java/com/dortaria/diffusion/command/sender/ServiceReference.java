package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.timeout.Cancellable;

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
}
