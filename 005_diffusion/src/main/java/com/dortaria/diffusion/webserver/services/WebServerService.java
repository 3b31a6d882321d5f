package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import java.nio.ByteBuffer;

/**
 * The interface for all web services loaded into the web server.
 */
public interface WebServerService {

    /**
     * @param uri
     * @return boolean to state if the given URI has a URL
     *         pattern match.
     */
    boolean urlPatternMatches(InternalURI uri);


    /**
     * @param connectionHandler the HTTPConnectionHandler on which the request was received
     * @param request the incoming request
     * @param content the body of the request
     * @return an instance of {@link ReadControlSource.ReadControl}
     */
    ReadControlSource.ReadControl processRequest(HTTPConnectionHandler connectionHandler, InternalHTTPRequest request, ByteBuffer content);

    /**
     * @return the maximum inbound request size in bytes
     */
    int getMaxInboundRequestSize();
}
