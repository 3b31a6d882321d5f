package com.dortaria.diffusion.api.webserver;

import java.util.Properties;

/**
 * Represents the details for an HTTP service
 */
public interface HTTPServiceDetails {

    /**
     * @return The service name
     */
    String getName();

    /**
     * @return The underlying web server name
     */
    String getWebServerName();

    /**
     * Properties configured for this service; getProperty looks up one by name.
     */
    Properties getProperties();

    String getProperty(String aName);

    boolean isDebug();

}
