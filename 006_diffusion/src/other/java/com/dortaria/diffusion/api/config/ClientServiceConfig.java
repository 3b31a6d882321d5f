package com.dortaria.diffusion.api.config;

/**
 * Interface through which the ClientService configuration may be modified.
 */
public interface ClientServiceConfig extends Config {

    /**
     * Get the web server configuration that controls this ClientService.
     */
    @Deprecated
    WebServerConfig getWebServer();

    /**
     * Get the name of the client service.
     */
    String getName();

    /**
     * Specifies the number of seconds that sequenced messages are allowed to be queued on the
     * server when there are gaps in sequences.
     *
     * @param messageSequenceTimeout The number of seconds.
     */
    void setMessageSequenceTimeout(long messageSequenceTimeout) throws ConfigException;

    /**
     * Obtains the number of seconds that sequenced messages are allowed to be queued on the
     * server when there are gaps in sequences.
     *
     * @return The number of seconds that sequenced messages are allowed to be queued on the
     *         server when there are gaps in sequences.
     */
    long getMessageSequenceTimeout();

    /**
     * Allows the origin value for Websocket connections to be set. If this is left blank
     * then no validation is performed. If set, only incoming connections that match the specified
     * origin will be accepted.
     *
     * @param websocketOrigin The required origin value.
     */
    void setWebsocketOrigin(String websocketOrigin) throws ConfigException;

    /**
     * Gets the origin value for WebSocket connections.
     * @return the origin value.
     */
    String getWebsocketOrigin();

    /**
     * Allows the origin value for CORS connections to be set. If this is left blank then
     * no validation is performed. If set, only incoming connections that match the specified
     * origin will be accepted.
     *
     * @param origin The required origin value.
     */
    void setCORSOrigin(String origin) throws ConfigException;

    /**
     * Gets the origin value for CORS connections.
     * @return the origin value.
     */
    String getCORSOrigin();

    /**
     * Allows configuration of the type of error responses sent following an origin validation error on a Websocket.
     *
     * @param websocketSecureResponse {@code true} to mask reasons for origin validation failure; {@code false}
     * to provide reasons in the error response.
     */
    void setWebsocketSecureResponse(boolean websocketSecureResponse) throws ConfigException;

    /**
     * Determines how error responses are sent following an origin validation error on a Websocket.
     * @return {@code true} if error responses should be masked; {@code false} otherwise.
     */
    boolean isWebsocketSecureResponse();

    /**
     * Allows configuration of the way in which Client may process incoming callback requests in
     * UCI custom services.
     *
     * @param closeCallbackRequests {@code true} to synchronously process incoming callback requests;
     * {@code false} to process them concurrently.
     */
    void setCloseCallbackRequests(boolean closeCallbackRequests) throws ConfigException;

    /**
     * Determines the way in which Client may process incoming callback requests in
     * UCI custom services.
     *
     * @return {@code true} if Client is to process callbacks synchronously; {@code false} if Client is to process
     * callbacks concurrently.
     */
    boolean isClosingCallbackRequests();

    /**
     * Allows configuration of the level above which responses exceeding the specified number of bytes will be
     * GZipped prior to transmission.
     *
     * @param compressionThreshold The number of bytes above which data will be GZipped.
     */
    void setCompressionThreshold(int compressionThreshold) throws ConfigException;

    /**
     * Get the configured threshold for GZip compression.
     * @return The Minimum size above which responses will be compressed.
     */
    int getCompressionThreshold();

    /**
     * Allows configuration of the maximum size of an inbound HTTP request.
     * The size provided should be a positive integer: the count of bytes that will be accepted.
     *
     * @param maximumInboundRequestSize Size (in bytes) of the maximum inbound request.
     */
    void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;

    /**
     * Allows determination of the maximum size allowed for an inbound HTTP request.
     * @return Size (in bytes) of the largest message this (service) will be prepared to receive.
     */
    int getMaximumInboundRequestSize();

    /**
     * Allows configuration of the maximum size of a cometd response.
     *
     * @param cometBytesBeforeNewPoll Size (in bytes) of the maximum response allowed prior to closing the response.
     */
    void setCometBytesBeforeNewPoll(int cometBytesBeforeNewPoll) throws ConfigException;

    /**
     * Allows determination of the maximum size of a comet response.
     * @return Size (in bytes) of the largest message this (service) will send before closing the response.
     */
    int getCometBytesBeforeNewPoll();

    /**
     * Allows configuration of the padding to be sent in the initial comet response.
     *
     * @param cometInitialMessagePadding The size (in bytes) of the initial message padding.
     */
    void setCometInitialMessagePadding(int cometInitialMessagePadding) throws ConfigException;

    /**
     * Allows determination of the size of the padding transmitted in the initial comet response.
     * @return Size (in bytes) of the padding transmitted.
     */
    int getCometInitialMessagePadding();

    /**
     * Allows configuration of whether debug messages should be sent in HTTP responses.
     *
     * @param debug {@code true} if debug messages should be sent; {@code false} otherwise.
     */
    public void setDebug(boolean debug);

    /**
     * Determines whether debug messages may be sent in HTTP responses.
     * @return {@code true} if debug messages maybe sent; {@code false} otherwise.
     */
    boolean isDebug();
}
