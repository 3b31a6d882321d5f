package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.timeout.Cancellable;

/**
 * @param <C> request type
 * @param <R> response type
 *
 */
public interface ServiceReference<C, R> {

    /**
     * Attempt to send the request to the peer this reference is to.
     *
     * @param request
     * @param callback
     * @return handle enabling cancellation
     */
    Cancellable sendCommand(C request, ReferenceCallback<R> callback);

    /**
     * Send the request to the peer represented by this reference.
     *
     * This can only be used for commands for which there is no response.
     *
     * @param request
     */
    void sendCommandOneWay(C request);

}
