package com.dortaria.diffusion.api.webserver;

/**
 * Interface for HTTP service handlers.
 */
public interface HTTPServiceHandler {

    /**
     * Set HTTP service details.
     *
     * @param aServiceDetails The service details for this handler.
     */
    void setServiceDetails(HTTPServiceDetails aServiceDetails);

    /**
     * Handle an incoming request for an HTTP service.
     *
     * @param aRequest The HTTP request details.
     */
    void handleHTTPRequest(HTTPRequest aRequest);
}
