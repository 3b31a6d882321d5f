/*
 * Captures the web server name, the service name, the debug flag and the name/value properties of
 * one HTTP service's config when it is constructed, for HTTPService to hand to its handler.
 */
package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;

import java.util.Properties;

/**
 * Implementation of {@link HTTPServiceDetails}.
 */
class HTTPServiceDetailsImpl implements HTTPServiceDetails {

    private final String theWebServerName;

    private final String theName;

    private final Properties theProperties;

    private final boolean thisIsDebug;

    /**
     * Constructor
     * @param webServerName
     * @param config
     */
    HTTPServiceDetailsImpl(String webServerName, HTTPServiceConfig config) {
        this.theWebServerName = webServerName;
        this.theName = config.getName();
        this.theProperties = new Properties();

        // Properties are copied into a fresh Properties object in config order, so a later entry
        // with the same name overwrites an earlier one; a null name or value makes setProperty
        // throw NullPointerException.
        for (PropertyConfig property : config.getProperties()) {
            theProperties.setProperty(property.getName(), property.getValue());
        }

        this.thisIsDebug = config.isDebug();
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getWebServerName() {
        return theWebServerName;
    }

    @Override
    public Properties getProperties() {
        // Returns the same Properties instance that getProperty reads, so changes a caller makes
        // are seen by later lookups.
        return theProperties;
    }

    @Override
    public String getProperty(String key) {
        if (theProperties != null) {
            return theProperties.getProperty(key);
        }
        return null;
    }

    @Override
    public boolean isDebug() {
        return thisIsDebug;
    }

}
