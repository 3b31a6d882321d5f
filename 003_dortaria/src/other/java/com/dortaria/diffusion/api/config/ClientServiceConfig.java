package com.dortaria.diffusion.api.config;

/**
 * Client service configuration.
 *
 */
public interface ClientServiceConfig extends Config
{
    /**
     * Get web server to which client service applies.
     *
     * @return web server to which client service applies
     */
    public WebServerConfig getWebServer();

    /**
     * Get name of client service.
     *
     * @return name of client service
     */
    public String getName();

    /**
     * Set time after which incomplete sequence of HTTP message will be
     * discarded.
     *
     * @param messageSequenceTimeout time, in millisconds, after which
     * incomplete sequence of HTTP message will be discarded
     * @throws ConfigException on failure
     */
    public void setMessageSequenceTimeout(long messageSequenceTimeout) throws ConfigException;

    /**
     * Get time after which incomplete sequence of HTTP message will be
     * discarded.
     *
     * @return time, in millisconds, after which incomplete sequence of HTTP
     * message will be discarded
     */
    public long getMessageSequenceTimeout();

    /**
     * Set WebSocket orign response header.
     *
     * @param websocketOrigin WebSocket orign response header
     * @throws ConfigException on failure
     */
    public void setWebsocketOrigin(String websocketOrigin) throws ConfigException;

    /**
     * Get WebSocket orign response header.
     *
     * @return WebSocket orign response header
     */
    public String getWebsocketOrigin();

    /**
     * Set CORS orign response header.
     *
     * @param corsOrigin CORS orign response header
     * @throws ConfigException on failure
     */
    public void setCORSOrigin(String corsOrigin) throws ConfigException;

    /**
     * Get CORS orign response header.
     *
     * @return CORS orign response header
     */
    public String getCORSOrigin();

    /**
     * Sets "Sec-WebSocket-Reponse" HTTP response header on WebSocket connections.
     *
     * @param websocketSecureResponse if true, enable "Sec-WebSocket-Reponse" HTTP response
     * header on WebSocket connections
     * @throws ConfigException on failure
     */
    public void setWebsocketSecureResponse(boolean websocketSecureResponse) throws ConfigException;

    /**
     * Get "Sec-WebSocket-Reponse" HTTP response header on WebSocket
     * connections.
     *
     * @return true, if "Sec-WebSocket-Reponse" HTTP response header on
     * WebSocket connections
     */
    public boolean isWebsocketSecureResponse();

    /**
     * Set "Connection: Close" HTTP response header for client service callback
     * requests.
     *
     * @param closeCallbackRequests if true, close callback requests with
     * "Connection: Close" HTTP response header
     * @throws ConfigException on failure
     */
    public void setCloseCallbackRequests(boolean closeCallbackRequests) throws ConfigException;

    /**
     * Determine if "Connection: Close" HTTP response header for client service
     * callback requests enabled.
     *
     * @return true, if "Connection: Close" HTTP response header for client
     * service callback requests enabled
     */
    public boolean isClosingCallbackRequests();

    /**
     * Set compression threshold.
     *
     * @param compressionThreshold minimum number of bytes that message must
     * contain in order for Diffusion to consider compressing it
     * @throws ConfigException on failure
     */
    public void setCompressionThreshold(int compressionThreshold) throws ConfigException;

    /**
     * Get compression threshold.
     *
     * @return minimum number of bytes that message must contain in order for
     * Diffusion to consider compressing it
     */
    public int getCompressionThreshold();

    /**
     * Set maximum client service request size.
     *
     * @param maximumInboundRequestSize maximum size, in bytes, that client
     * service request is permitted to be
     * @throws ConfigException on failure
     */
    public void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;

    /**
     * Get maximum client service request size.
     *
     * @return maximum size, in bytes, that client service request is permitted
     * to be
     */
    public int getMaximumInboundRequestSize();

    /**
     * Set bytes before new poll.
     *
     * @param cometBytesBeforeNewPoll bytes before new poll request will be
     * required
     * @throws ConfigException on failure
     */
    public void setCometBytesBeforeNewPoll(int cometBytesBeforeNewPoll) throws ConfigException;

    /**
     * Get bytes before new poll.
     *
     * @return bytes before new poll request will be required
     */
    public int getCometBytesBeforeNewPoll();

    /**
     * Set the amount of padding to send
     *
     * @param cometInitialMessagePadding padding
     * @throws ConfigException on failure
     */
    public void setCometInitialMessagePadding(int cometInitialMessagePadding) throws ConfigException;

    /**
     * Get the amount of padding to send
     *
     * @return padding
     */
    public int getCometInitialMessagePadding();

    /**
     * Enable service for debugging.
     *
     * @param debug if true, enable service for debugging
     */
    public void setDebug(boolean debug);

    /**
     * Get enable service for debugging.
     *
     * @return true, if service enabled for debugging
     */
    public boolean isDebug();
}
