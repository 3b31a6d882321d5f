/*
 * Settings for one named client service under a web server configuration. The name is trimmed and
 * required at construction. Each setter except setDebug calls failIfLocked first, and the numeric
 * setters range-check their input through ConfigImpl, so a rejected value leaves the previous one
 * in place.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.WebServerConfig;

public final class ClientServiceConfigImpl extends ConfigImpl
    implements ClientServiceConfig {

    private final WebServerConfig theWebServer;
    private final String theName;

    /**
     * Defaults below apply until a setter replaces them; string origins start as null.
     */
    private long theMessageSequenceTimeout = 2000;
    private String theWebSocketOrigin = null;
    private String theCORSOrigin = null;
    private boolean thisIsWebSocketSecureResponse = false;
    private boolean thisClosesCallbackRequests = false;
    private int theCompressionThreshold = 512;
    private int theMaxInboundRequestSize = 0;
    private int theCometBytesBeforeNewPoll = 30720; // 30 * 1024
    private int theCometInitialMessagePadding = 1024;
    private boolean thisIsDebug = false;

    /**
     * A null or blank name throws ConfigException; for example, " svc " is stored as "svc".
     */
    public ClientServiceConfigImpl(WebServerConfig webServer, String name) throws ConfigException {
        theWebServer = webServer;
        theName = checkAndTrim("Client Service name", name);
    }

    @Override
    public WebServerConfig getWebServer() {
        return theWebServer;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public void setMessageSequenceTimeout(long timeout) throws ConfigException {
        failIfLocked();
        // Must be at least 1, so zero or a negative timeout is rejected.
        theMessageSequenceTimeout = checkRange("Client service message sequence timeout",
                                               timeout, 1, Long.MAX_VALUE);
    }

    @Override
    public long getMessageSequenceTimeout() {
        return theMessageSequenceTimeout;
    }

    @Override
    public void setWebsocketOrigin(String origin) throws ConfigException {
        failIfLocked();
        // The origin is stored as given, including null, with no trimming or validation, unlike
        // the service name.
        theWebSocketOrigin = origin;
    }

    @Override
    public String getWebsocketOrigin() {
        return theWebSocketOrigin;
    }

    @Override
    public void setCORSOrigin(String origin) throws ConfigException {
        failIfLocked();
        // Same handling as the WebSocket origin: the value is stored unchecked and may be null.
        theCORSOrigin = origin;
    }

    @Override
    public String getCORSOrigin() {
        return theCORSOrigin;
    }    
    
    @Override
    public void setWebsocketSecureResponse(boolean secureResponse) throws ConfigException {
        failIfLocked();
        thisIsWebSocketSecureResponse = secureResponse;
    }

    @Override
    public boolean isWebsocketSecureResponse() {
        return thisIsWebSocketSecureResponse;
    }

    @Override
    public void setCloseCallbackRequests(boolean closeRequests) throws ConfigException {
        failIfLocked();
        thisClosesCallbackRequests = closeRequests;
    }

    @Override
    public boolean isClosingCallbackRequests() {
        return thisClosesCallbackRequests;
    }

    @Override
    public void setCompressionThreshold(int threshold) throws ConfigException {
        failIfLocked();
        // Zero is accepted; only negative thresholds are rejected.
        theCompressionThreshold = checkRange("Compression threshold", threshold, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getCompressionThreshold() {
        return theCompressionThreshold;
    }

    @Override
    public void setMaximumInboundRequestSize(int maxSize) throws ConfigException {
        failIfLocked();
        // The lower bound is 0, which is also the default, so the default always passes this
        // check.
        theMaxInboundRequestSize = checkRange("Maximum inbound request size", maxSize, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getMaximumInboundRequestSize() {
        return theMaxInboundRequestSize;
    }

    @Override
    public void setCometBytesBeforeNewPoll(int bytes) throws ConfigException {
        failIfLocked();
        // The minimum is 64; for example, 32 throws ConfigException while 64 is accepted. The
        // default of 30720 is well inside the range.
        theCometBytesBeforeNewPoll = checkRange("Comet bytes before new poll", bytes, 64, Integer.MAX_VALUE);
    }

    @Override
    public int getCometBytesBeforeNewPoll() {
        return theCometBytesBeforeNewPoll;
    }

    @Override
    public void setCometInitialMessagePadding(int padding) throws ConfigException {
        failIfLocked();
        // Any non-negative padding is accepted, including zero.
        theCometInitialMessagePadding = checkRange("Comet initial message padding", padding, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getCometInitialMessagePadding() {
        return theCometInitialMessagePadding;
    }

    /**
     * Unlike the other setters, this one does not call failIfLocked, so debug can still change
     * after the configuration is locked.
     */
    @Override
    public void setDebug(boolean debug) {
        thisIsDebug = debug;
    }

    @Override
    public boolean isDebug() {
        return thisIsDebug;
    }

}
