package com.dortaria.diffusion.api.client.service;

/**
 * Service topic listener.
 */
public interface ServiceTopicListener {

    /**
     * Called when a service responds.
     */
    void serviceResponse(ServiceTopicResponse response);

    /**
     * Called when a service errors.
     */
    void serviceError(ServiceTopicError error);
}
