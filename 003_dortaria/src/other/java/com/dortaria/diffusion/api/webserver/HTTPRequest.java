package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.api.APIException;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Interface to a HTTP Request
 */
public interface HTTPRequest    
{
    /**
     * Returns the HTTP method for the request.
     *
     * @return the HTTP method for the request.
     */
    String getMethodName();

    /**
     * Returns the URL for the request.
     *
     * @return the URL for the request
     */
    String getURL();

    /**
     * Returns the header with the given <code>name</code>.
     *
     * @param name
     *            the header name. The name is case sensitive.
     * @return the request header or <code>null</code> if there is no header
     *         of the given type.
     */
    String getHeader (String name);

    /**
     * Returns the headers for the request.
     *
     * @return the headers for the request.
     */
    public HashMap<String,String> getHeaders ();

    /**
     * Returns the remote address.
     *
     * @return the remote address.
     */
    String getRemoteAddress();

    /**
     * Returns the parameter with the given <code>name</code>.
     *
     * @param name
     *            the parameter name. The name is case sensitive.
     * @return the request parameter or <code>null</code> if there is no parameter of the given type.
     */
    String getParameter (String name);

    /**
     * Returns the content for this request.
     *
     * @return the content for the request.
     */
    byte[] getContent();

    /**
     * Returns the timestamp for this request.
     *
     * @return the timestamp for this request.
     */
    long getTimestamp();

    /**
     * Write the given response to the request.
     *
     * @param responseBuffer
     *            the buffer that the response should be written to.
     * @throws APIException
     *            if a problem occurs with the request such as it is closed or a response was written.
     */
    void writeResponse (ByteBuffer responseBuffer) throws APIException;

    /**
     * Ends the request.
     *
     * This should close the connection if the request is not already closed.
     *
     */
    void close();
}
