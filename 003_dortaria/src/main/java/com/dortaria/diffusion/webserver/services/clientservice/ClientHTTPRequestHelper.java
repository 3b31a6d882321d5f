package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.comms.http.HTTPIframeMessageChannel;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read client fields from a request. GET requests carry them as query
 * parameters and other requests carry them as headers with the same keys.
 */
public final class ClientHTTPRequestHelper {
    
    /** LOGGING */
    private static final Logger LOG = LoggerFactory.getLogger(ClientHTTPRequestHelper.class);

    
    /** Rejected post buffer */
    private static final ThreadLocal<ByteBuffer> POST_REJECT_RESPONSE = 
            new ThreadLocal<ByteBuffer>() {
                // Each thread builds this response once. The buffer is shared by every use on that
                // thread, so callers must rewind it before each write.
                @Override
                protected ByteBuffer initialValue() {
                    
                    // Create a message to be sent back to the client
                    ByteBuffer buffer = ByteBuffer.allocate(200);				
                    try {
                        // Send back the message
                        buffer.put(HTTPConstants.HTTP_200_RESPONSE_BYTES);
                        buffer.put(HTTPConstants.CRLF);
                        buffer.put(HTTPConstants.CACHE_CONTROL_BYTES);
                        buffer.put(HTTPConstants.CRLF);
                        buffer.put(HTTPConstants.CONTENT_TYPE_BYTES);
                        buffer.put(HTTPConstants.TEXT_PLAIN_BYTES);
                        buffer.put(HTTPConstants.CRLF);
                        // The length of 1 matches the single byte written after the blank line.
                        buffer.put("Content-Length:1".getBytes("UTF-8"));
                        buffer.put(HTTPConstants.CRLFCRLF);
                        buffer.put((byte)28); //File separator
                    } catch (UnsupportedEncodingException ex) {
                        throw new AssertionError("Unable to find UTF-8 encoding!", ex);
                    }
                    // After flip the position is 0 and the limit is the end of the written bytes.
                    // Later rewinds keep that limit.
                    buffer.flip();
                    return buffer;
                }
            };
    
    /** Default Timeout */
    private static final long DEFAULT_TIMEOUT = 90000;
    
    
    
    /**
     * Hide the constructor
     */
    private ClientHTTPRequestHelper(){ }
    
    
    /**
     * Gets the client id associated with a HTTP request
     * @param request 
     */
    public static String getClientID(HTTPRequestImpl request) {
        String clientID = getValue("c", request);
        // The literal text "null" is treated the same as an absent value.
        if (clientID != null && clientID.equals("null")) {
            clientID = null;
        }
        return clientID;
    }
    
    /**
     * Gets the topics associated with a HTTP request
     * @param request 
     */
    public static TopicSet getTopics(HTTPRequestImpl request) {
        String topics = getValue("t", request);
        if (topics != null && topics.equals("null")) {
            topics = null;
        }
        // A TopicSet is built even when there are no topics, so the result is never null.
        return new TopicSet(topics);
    }
    
    /**
     * Gets the credentials associated with a HTTP request
     * @param request 
     */
    public static Credentials getCredentials(HTTPRequestImpl request) {
        String username = getValue("username", request);
        String passwd = getValue("password", request);
        return new Credentials(username, passwd);
    }
    
    /**
     * Gets the connection type associated with a HTTP request
     * @param request 
     */
    public static ConnectionType getConnectionType(HTTPRequestImpl request) {
        // A missing "ty" value is passed on as null, and an unknown value falls back to "B".
        ConnectionType ct = DiffusionVM.INSTANCE.getConnectionTypes().getByHeader(getValue("ty", request));
        if(ct == null) {
            if(LOG.isTraceEnabled()) {
                LOG.trace("Unknown connection header [{}]", getValue("ty", request));
            }
            //Fall back to the "B" connection type if the connection header couldn't be parsed
            return DiffusionVM.INSTANCE.getConnectionTypes().getByHeader("B");
        } else {
            return ct;
        }
    }
    
    
    
    /**
     * Gets the acknowledge id associated with a HTTP request
     * @param request 
     */
    public static String getAckID(HTTPRequestImpl request) {
        if(getValue("a", request) != null) {
            return getValue("a", request);
        } else {
            return null;
        }
    }
    
    /**
     * Gets the client protocol version associated with a HTTP request
     * @param request 
     */
    public static int getClientProtocolVersion(HTTPRequestImpl request) {
        // A missing value makes parseInt throw, as does a non-numeric one, and both give version
        // 0.
        try {
            return Integer.parseInt(getValue("v", request));
        } catch(Exception ex) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("HTTP Request has missing or invalid Protocol Version header");
            }
            return 0;
        }
    }
    
    /**
     * Gets the sequence number associated with a HTTP request
     * @param request 
     */
    public static int getSequenceNumber(HTTPRequestImpl request) throws DiffusionException {
        String number = getValue("s", request);
        // The sequence number is required: a missing or non-numeric value fails the request.
        if(number == null) {
            throw new DiffusionException("Unable to get sequence number from message");
        }
        try {
            return Integer.parseInt(number);
        } catch(NumberFormatException ex) {
            throw new DiffusionException("Invalid message sequence number");
        }
    }
    
    /**
     * Gets the client command associated with a HTTP request
     * @param request 
     */
    public static int getCommand(HTTPRequestImpl request) throws DiffusionException {
        // A missing or non-numeric command means the request is not treated as coming from a
        // Diffusion client.
        try {
            return Integer.parseInt(getValue("m", request));
        } catch(Exception ex) {
            throw new DiffusionException("Not a Diffusion request [" + request + "]");
        }
    }
    
    /**
     * Get the header list associated with a HTTP request
     * @param request 
     */
    public static List<String> getUserHeaderList(HTTPRequestImpl request) {        
        ArrayList<String> headers = new ArrayList<>();
        String tmpHeaders = getValue("u", request);
        if (tmpHeaders != null) {
            // Values are separated by the character with code 2. Trailing empty entries are
            // dropped by split, but an empty value still gives one empty string.
            String possibleHeaders[] = tmpHeaders.split(String.valueOf((char) 2));
            for (String s: possibleHeaders) {
                headers.add(s);
            }
        }
        return headers;
    }
    
    /**
     * Gets the data that accompanies a HTTP request
     * @param request	The request to read the data from; for GET requests
     *			 		the "d" parameter, otherwise the request content
     */
    public static byte[] getDataBytes(HTTPRequestImpl request) {
        // For GET the data comes from the "d" parameter, and an absent one gives an empty array.
        // Otherwise the request content is returned.
        if(request.isGet()) {
            String value = request.getParameter("d");
            if (value == null) {
                return new byte[0];
            } else {
                try {
                    return value.getBytes("UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    throw new AssertionError("Couldn't find UTF-8 encoding!",ex);
                }
            }
        } else {
            return request.getContent();
        }
    }
    
    public static long getTransportTimeout(HTTPRequestImpl request) {
        try{
            // "tt" is in seconds and is converted to milliseconds, so "30" gives 30000. A missing
            // or invalid value gives 90000 ms.
            return Long.parseLong(getValue("tt", request)) * 1000L;
        } catch(Exception ex) {
            return DEFAULT_TIMEOUT;
        }
    }
    
    private static String getValue(String key, HTTPRequestImpl request) {
        if(request.isGet()) {
            return request.getParameter(key);
        } else {
            return request.getHeader(key);
        }
    }

    public static void writeAbortedResponse(HTTPRequestImpl request) {
        try {
            ByteBuffer buffer;
            // GET connections get a script that calls connectionRejected on the parent frame's
            // DiffusionClient.
            if(request.isGet()){
                //Script telling the client that the connection was rejected
                ByteBuffer body = ByteBuffer.allocate(200);
                body.put(HTTPIframeMessageChannel.SCRIPT_PREFIX_BYTES);
                body.put("DiffusionClient = parent.DiffusionClient;".getBytes("UTF-8"));
                body.put("DiffusionClient.diffusionTransport.connectionRejected();".getBytes("UTF-8"));
                body.put(HTTPIframeMessageChannel.SCRIPT_POSTFIX_BYTES);
                body.flip();
                
                HTTPResponse response = new HTTPResponse();
                response.setBody(body);
                buffer = response.generateResponseBuffer();
            } else {
                // Rewind resets the position so the whole cached response is written each time.
                buffer = POST_REJECT_RESPONSE.get();
                buffer.rewind();
            }
            request.writeResponse(buffer);
        } catch(UnsupportedEncodingException ex){
            throw new AssertionError("Unable to find UTF-8 encoding!", ex);
        } catch(Exception ex){
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to write abort message to client: {}", ex);
            }
        }
    }

}
