package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.api.LogWriter;

import java.util.Properties;

/**
 * Provides the details of the service and the server it is running in.
 *
 * Implementations of this interface should be unchangeable.
 */
public interface HTTPServiceDetails
{
    /**
     * Return the name of the service
     *
     * @return the name of the service
     */
    String getName();

    /**
     * Return the name of the web server the service is running in.
     *
     * @return the name of the web server the service is running in.
     */
    String getWebServerName();

    /**
     * Provides access to a logger.
     *
     * @return the logger object. Should not be null.
     */
    LogWriter getLogger();

    /**
     * Returns the properties for the web server this service is running in.
     *
     * @return the properties for the web server this service is running in.
     */
    Properties getProperties();

    /**
     * Returns the value of the given property.
     *
     * This is a convenience method and is equivalent of asking for the properties and then
     * asking for the given property.
     *
     * @param key
     *            the key for the property to return.
     * @return the value of the given property.
     */
    String getProperty(String key);

    /**
     * Return true if the web server is in debug mode.
     *
     * @return true if the web server is in debug mode.
     */
    boolean isDebug();
}
