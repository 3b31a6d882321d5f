package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * HTTP Request.
 *
 * <p>An HTTP request received from a client with all the various
 * bits and pieces understood and exposed. The request can be used to
 * send back an empty response.
 * <p>
 * Internal use only.
 *
 */
public interface InternalHTTPRequest {

    /**
     * What method was requested.
     *
     * @return method
     */
    HTTPMethod getMethod();

    /**
     * What resource was requested.
     *
     * @return uri
     */
    InternalURI getURI();

    /**
     * Is this to be a keep alive connection.
     *
     * @return true if a keep-alive connection
     */
    boolean isKeepAlive();

    /**
     * The HTTP headers.
     * @return the headers.
     */
    HTTPHeaders getHeaders();

    /**
     * Return value of HTTP header.
     * <p>
     * The header name is case insensitive. If the header
     * doesn't exist <code>null</code> will be returned.
     *
     * @param name of the header (case insensitive)
     * @return value of header or <code>null</code>
     */
    String getHeader(String name);

    /**
     * Return value of parameter from query string.
     * <p>
     * The parameter name is case insensitive. If the parameter
     * doesn't exist <code>null</code> will be returned.
     *
     * @param parameter name of the parameter (case insensitive)
     * @return value of parameter or <code>null</code> in not present
     * @throws ParseHTTPException Unable to decode value
     */
    String getParameter(String parameter) throws ParseHTTPException;

    /**
     * Body of request.
     * <p>
     * May be empty.
     *
     * @return body
     */
    byte[] getBody();

    /**
     * A timestamp when the request was received from the client.
     *
     * @return timestamp
     */
    long getTimestamp();

    /**
     * The address of the HTTP client making this request.
     * @return the remote address
     */
    String getRemoteAddress();

    /**
     * Write an HTTP response.
     *
     * <p>Generating responses can be done in the calling thread as appropriate
     * using the write utility methods provided here. However, the actual write
     * to the client must occur on the event dispatcher thread. Each call to a
     * write method stores the response as the next response to send out. Any
     * pending responses are flushed out when the request is closed.
     *
     * @param response the response to send
     * @throws IOException the channel is not connected.
     */
    void writeResponse(ByteBuffer response) throws IOException;

    /**
     * Gets an empty HTTP OK response.
     * @return an empty response
     */
    ByteBuffer getEmptyResponse();

    /**
     * Gets an unknown session HTTP response.
     * @return an unknown session response
     */
    ByteBuffer getUnknownSessionResponse();

    /**
     * @return a not found response.
     */
    ByteBuffer getNotFoundResponse();

    /**
     * @return a not implemented response.
     */
    ByteBuffer getNotImplementedResponse();

    /**
     * Get the channel through which this request was received.
     * @return the {@link NonBlockingWritableNetworkChannel}
     */
    NonBlockingWritableNetworkChannel getNetworkChannel();

    /**
     * Set the log level for debugging this connections.
     * @param debugging true if debugging enabled
     */
    void setDebugging(boolean debugging);

    /**
     * Get the counted size of the request.
     *
     * <p>This is the space required to parse the request fully. This generally
     * it will be larger than the sum of the header length and the body length.
     *
     * <p>The counted size should be used for counting allocated buffer space
     * rather than using statics such as the header or body.
     *
     * @return the total size
     */
    int size();

    /**
     * Copy the request with a different timeout.
     *
     * @param timeout the new timeout for the copied request
     * @return a new request
     */
    InternalHTTPRequest withWriteTimeout(long timeout);
}
