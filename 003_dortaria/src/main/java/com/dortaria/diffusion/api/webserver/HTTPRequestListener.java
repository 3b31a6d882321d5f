package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.api.publisher.ServerEventListener;

/**
 * Interface for a HTTP Request listener
 */
public interface HTTPRequestListener extends ServerEventListener
{
    /**
     * Mask for events of this type.
     */
    public static final int REQUEST = 0x01000000;


    /**
     * Handle the given HTTP request.
     *
     * If the <code>HTTPRequest</code> object is not closed after calling this method then it is considered
     * "claimed".
     * <p>
     * Typically a listener that intends to process a request will pass it to a new thread using the
     * <code>requestInExecutor()</code> method on <code>ServerAccess</code> and leave the
     * request open for processing at a later stage.
     * </p>
     * <p>
     * Implementations of this interface should perform a very small amount of processing, such
     * as validating the request and routing it to an application for processing.
     * Anything else should normally be dispatched to a thread by calling <code>requestInExecutor()</code>
     * on <code>ServerAccess</code>.
     * </p>
     *
     * @param vhost
     *            the virtual host serving the request.
     * @param request
     *            the request object that encapsulates the client request and the request response.
     */
    void handleHTTPRequest (HTTPVirtualHost vhost, HTTPRequest request);
}
