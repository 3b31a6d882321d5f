package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.nio.NIOTaskControl;

/**
 * Interface used by services provided by a WebServer.
 */
public interface WebServerService {
    /**
     * Determine whether the request URL matches the constraints for this service.
     *
     * @param request
     *            HTTPRequestImpl containing URL to compare it against this object's URL pattern.
     * @return Boolean value representing result of URL pattern match.
     */
    boolean urlPatternMatches(HTTPRequestImpl request);

    /**
     * Process the incoming HTTP request.
     * 
     * @param connectionHandler
     *            HTTPConnectionHandler to respond on.
     * @param request
     *            HTTPRequestImpl containing HTTP request.
     * @return NIOTaskControl, or null if asynchronous processing needed. In case of a synchronous operation, responses
     *         are posed to connection in processRequest method and so NIOTaskControl is null too as there is no
     *         connection change.
     */
    NIOTaskControl processRequest(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request);

    /**
     * Get the maximum inbound request size allowed by this service.
     * <p>
     * Note: Each URL pattern must uniquely match.
     * </p>
     * 
     * @return Maximum inbound request size allowed.
     */
    int getMaxInboundRequestSize();
}
