package com.dortaria.diffusion.api.webserver;

/**
 * Declares the contract that a service in the Diffusion Web Server may implement to
 * gain access to the underlying system and server resources, and to intercept HTTP
 * requests on behalf of a "virtual host".
 */
public interface HTTPServiceHandler
{
    /**
     * Provides an object that implements the HTTPServiceDetails interface
     * that encompasses details of the service and server. This method is
     * called before the first request is handled.
     *
     * @param serviceDetails details of the service and server that the service
     * is running in.
     */
    void setServiceDetails (HTTPServiceDetails serviceDetails);


    /**
     * Called when a request arrives on the relevant virtual host. The request is
     * described by an object implementing the HTTPRequest interface. Information
     * pertinent to the request can be obtained by querying this object.
     *
     * Please note that implementations of this method should be as fast as possible.
     * Any long-running processing should either occur asynchronously or in a separate
     * thread that is spawned.
     *
     * @param request the HTTP request to be processed.
     */
    void handleHTTPRequest (HTTPRequest request);
}
