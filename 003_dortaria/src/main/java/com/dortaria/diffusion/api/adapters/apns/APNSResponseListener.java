package com.dortaria.diffusion.api.adapters.apns;

/**
 * An interface for handling callbacks with responses from Apple Push
 * Notification Service.
 */
@Deprecated
public interface APNSResponseListener {
    /**
     * Handles a callback with a response.
     *
     * @param theResponse
     *            The response.
     */
    void handleResponse(APNSResponse theResponse);
}
