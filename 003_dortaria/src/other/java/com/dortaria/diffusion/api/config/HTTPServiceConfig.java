package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * HTTP service configuration.
 *
 */
public interface HTTPServiceConfig extends Config
{
    /**
     * Get web server to which HTTP service applies.
     *
     * @return web server to which HTTP service applies
     */
    public WebServerConfig getWebServer();

    /**
     * Get name of HTTP service.
     *
     * @return name of HTTP service
     */
    public String getName();

    /**
     * Get implementing class name for HTTP service.
     *
     * @return implementing class name for HTTP service
     */
    public String getClassName();

    /**
     * Get service URL pattern for HTTP service.
     *
     * @return service URL pattern for HTTP service
     */
    public String getUrlPattern();

    /**
     * Set file log name for HTTP service.
     *
     * @param log file log name for HTTP service
     * @throws ConfigException on failure
     */
    public void setLog(String log) throws ConfigException;

    /**
     * Get file log name for HTTP service.
     *
     * @return file log name for HTTP service
     */
    public String getLog();

    /**
     * Set maximum HTTP service request size.
     *
     * @param maximumInboundRequestSize maximum size, in bytes, that HTTP
     * service request is permitted to be
     * @throws ConfigException on failure
     */
    public void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;

    /**
     * Get maximum HTTP service request size.
     *
     * @return maximum size, in bytes, that HTTP service request is permitted
     * to be
     */
    public int getMaximumInboundRequestSize();

    /**
     * Enable HTTP service for debugging.
     *
     * @param debug if true, enable HTTP service for debugging
     */
    public void setDebug(boolean debug);

    /**
     * Get enable HTTP service for debugging.
     *
     * @return true, if HTTP service enabled for debugging
     */
    public boolean isDebug();

    /**
     * Get list of init properties for HTTP service.
     *
     * @return list of init properties for HTTP service
     */
    public List<PropertyConfig> getProperties();

    /**
     * Get named property for HTTP service.
     *
     * @param name name of property
     *
     * @return property configuration for HTTP service
     */
    public PropertyConfig getProperty(String name);

    /**
     * Add property for HTTP service.
     *
     * @param name property name
     * @param value property value
     *
     * @return added property configuration for HTTP service
     * @throws ConfigException on failure
     */
    public PropertyConfig addProperty(String name, String value) throws ConfigException;

    /**
     * Add property for HTTP service.
     *
     * @param name property name
     * @param type property type
     * @param value property value
     *
     * @return added property configuration for HTTP service
     * @throws ConfigException on failure
     */
    public PropertyConfig addProperty(String name, String type, String value) throws ConfigException;
}
