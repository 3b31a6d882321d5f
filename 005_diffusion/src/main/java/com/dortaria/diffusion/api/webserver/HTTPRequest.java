package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.api.APIException;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Represents an HTTP request.
 */
public interface HTTPRequest {

    /**
     * @return The HTTP Method Name. (e.g GET, POST)
     */
    String getMethodName();

    /**
     * @return The URL of the resource being requested.
     */
    String getURL();

    /**
     * @return The path portion of the URL
     */
    String getPath();

    /**
     * Retrieve an HTTP header from the request.
     *
     * @param
     *            aName The name of the header.
     * @return The value for the specified header name, null if not present.
     */
    String getHeader(String aName);

    /**
     * Retrieves all HTTP headers from the request.
     *
     * @return A {@link Map} of headers
     */
    Map<String, String> getHeaders();

    /**
     * @return The remote address, e.g. 203.0.113.10
     */
    String getRemoteAddress();

    /**
     * Retrieve an HTTP parameter from the request.
     *
     * @param aName The name of the parameter.
     *
     * @return The value for the specified parameter, null if not present.
     */
    String getParameter(String aName);

    /**
     * @return The HTTP content of the request
     */
    byte[] getContent();

    /**
     * @return The timestamp of the request.
     */
    long getTimestamp();

    /**
     * Writes a response to the request.
     *
     * @param buffer the response data
     * @throws APIException if an exception occurs while writing the response
     */
    void writeResponse(ByteBuffer buffer) throws APIException;

    /**
     * Close the underlying connection of the request.
     */
    void close();
}
