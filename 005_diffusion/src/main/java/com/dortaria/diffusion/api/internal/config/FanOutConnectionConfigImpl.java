/*
 * Holds the settings of one fan out connection, identified by a name and URL fixed at
 * construction, plus the links it carries. Each setter calls failIfLocked, then range-checks its
 * argument before storing it. Buffer sizes left at -1 fall back to the parent server's maximum
 * message size when read. addLink enforces unique names and selectors, and setLocked passes the
 * lock to every link.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.FanOutLinkConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* Fan out connection configuration.
*/
public final class FanOutConnectionConfigImpl extends ConfigImpl implements FanOutConnectionConfig {

    /**
     * Used only to supply defaults for buffer sizes that were never set.
     */
    private final ServerConfig theServerConfig;
    private final String theUrl;
    private final String theName;

    private int theRetryDelay = 1000;
    private String thePrincipal = "";
    private String thePassword = null;
    private int theConnectionTimeout = 2000;
    private int theWriteTimeout = 2000;
    /**
     * -1 means unspecified. The setters require at least 1024, so once set, a buffer size cannot
     * return to the server default.
     */
    private int theInputBufferSize = -1;
    private int theOutputBufferSize = -1;
    /**
     * Default 0, and setReconnectTimeout also accepts 0.
     */
    private int theReconnectTimeout = 0;
    private int theRecoveryBufferSize = 10000;
    /**
     * Default 10000; setMaximumQueueSize rejects anything below 100.
     */
    private int theMaximumQueueSize = 10000;
    /**
     * Keyed by trimmed link name, with insertion order kept for getLinks.
     */
    private final Map<String, FanOutLinkConfig> theLinks = new LinkedHashMap<>();

    FanOutConnectionConfigImpl(ServerConfig serverConfig, String name, String url) {
        theServerConfig = serverConfig;
        theUrl = url;
        theName = name;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getUrl() {
        return theUrl;
    }

    @Override
    public void setRetryDelay(int interval) throws ConfigException {
        failIfLocked();
        // Zero is accepted.
        theRetryDelay = checkRange("interval", interval, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getRetryDelay() {
        return theRetryDelay;
    }

    @Override
    public void setPrincipal(String principal) throws ConfigException {
        failIfLocked();
        thePrincipal = ConfigImpl.checkAndTrim("principal", principal);
    }

    @Override
    public String getPrincipal() {
        return thePrincipal;
    }

    @Override
    public void setPassword(String password) throws ConfigException {
        failIfLocked();
        thePassword = ConfigImpl.checkAndTrim("password", password);

    }

    @Override
    public String getPassword() {
        return thePassword;
    }

    @Override
    public void setConnectionTimeout(int timeout) throws ConfigException {
        failIfLocked();
        // Checked to be at least 1, then passed through LimitTimeouts.limitTimeout. The write
        // timeout below follows the same two steps.
        theConnectionTimeout = LimitTimeouts.limitTimeout("connection timeout",ConfigImpl.checkRange("connection timeout", timeout, 1, Integer.MAX_VALUE));
    }


    @Override
    public int getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public void setWriteTimeout(int timeout) throws ConfigException {
        failIfLocked();
        theWriteTimeout = LimitTimeouts.limitTimeout("write timeout", ConfigImpl.checkRange("write timeout", timeout, 1, Integer.MAX_VALUE));
    }

    @Override
    public int getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public void setInputBufferSize(int size) throws ConfigException {
        failIfLocked();
        theInputBufferSize = ConfigImpl.checkRange("size", size, 1024, Integer.MAX_VALUE);
    }

    @Override
    public int getInputBufferSize() {
        // Example: if the size was never set and the server maximum message size is 32768, this
        // returns 32768. After setInputBufferSize(4096), it returns 4096.
        if(theInputBufferSize == -1){
            // Unspecified: default to server max message size
            return theServerConfig.getMaximumMessageSize();
        }
        return theInputBufferSize;
    }

    @Override
    public void setOutputBufferSize(int size) throws ConfigException {
        failIfLocked();
        // Same 1024 minimum as the input buffer; getOutputBufferSize falls back the same way.
        theOutputBufferSize = ConfigImpl.checkRange("size", size, 1024, Integer.MAX_VALUE);
    }

    @Override
    public int getOutputBufferSize() {
        if(theOutputBufferSize == -1){
            // Unspecified: default to server max message size
            return theServerConfig.getMaximumMessageSize();
        }
        return theOutputBufferSize;
    }

    @Override
    public void setReconnectTimeout(int timeout) throws ConfigException {
        failIfLocked();
        theReconnectTimeout = ConfigImpl.checkRange("timeout", timeout, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getReconnectTimeout() {
        return theReconnectTimeout;
    }

    @Override
    public void setRecoveryBufferSize(int size) throws ConfigException {
        failIfLocked();
        // Zero is accepted.
        theRecoveryBufferSize = ConfigImpl.checkRange("size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getRecoveryBufferSize() {
        return theRecoveryBufferSize;
    }

    @Override
    public void setMaximumQueueSize(int queueSize) throws ConfigException {
        failIfLocked();
        // Values below 100 are outside the checked range.
        theMaximumQueueSize = ConfigImpl.checkRange("queueSize", queueSize, 100, Integer.MAX_VALUE);
    }

    @Override
    public int getMaximumQueueSize() {
        return theMaximumQueueSize;
    }

    @Override
    public FanOutLinkConfig addLink(String linkname, String selector) throws ConfigException {

        failIfLocked();
        String name = checkAndTrim("name", linkname);
        // Name uniqueness is checked before the selector is examined, and both checks must pass
        // before the link is created.
        if (theLinks.containsKey(name)) {
            throw new ConfigException("Link already declared with name " + name);
        }
        String fromSelector = checkAndTrim("selector", selector);
        // Selectors must differ after trimming. Example: links "a" and "b" with the same selector
        // are rejected on the second add.
        for (FanOutLinkConfig link : theLinks.values()){
            if (link.getSelector().equals(fromSelector)) {
                throw new ConfigException("Link already declared with selector " + fromSelector);
            }
        }
        FanOutLinkConfig linkConfig = new FanOutLinkConfigImpl(name, fromSelector);
        theLinks.put(name, linkConfig);
        return linkConfig;
    }

    @Override
    public FanOutLinkConfig getLink(String linkname) {
        return theLinks.get(linkname);
    }

    @Override
    public List<FanOutLinkConfig> getLinks() {
        return new ArrayList<>(theLinks.values());
    }

    @Override
    public void setLocked(boolean isLocked) {
        super.setLocked(isLocked);
        // The cast holds because addLink only stores FanOutLinkConfigImpl instances.
        for(FanOutLinkConfig link : theLinks.values()) {
            ((FanOutLinkConfigImpl)link).setLocked(isLocked);
        }
    }

}
