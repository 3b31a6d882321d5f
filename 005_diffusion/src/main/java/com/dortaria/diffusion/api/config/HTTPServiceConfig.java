package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration of an HTTP Service (component).
 *
 */
public interface HTTPServiceConfig extends Config {

    /**
     * Get the name of the service.
     *
     * @return the name.
     */
    String getName();

    /**
     * Get the class name of the service.
     *
     * @return the class name.
     */
    String getClassName();

    /**
     * Get the url pattern.
     *
     * @return the url pattern.
     */
    String getUrlPattern();

    /**
     * no-op.
     * @param log the location of the log file
     * @throws ConfigException if log name is invalid
     * @deprecated no longer used as the HTTPService integrates into the Diffusion file logging
     */
    @Deprecated
    void setLog(String log) throws ConfigException;

    /**
     * Get a reference to the access log for this service (if required).
     *
     * @return access log
     * @deprecated no longer used as the HTTPService integrates into the Diffusion file logging
     */
    @Deprecated
    String getLog();

    /**
     * Set the maximum allowable size for an inbound request.
     *
     * @param maximumInboundRequestSize the maximum size of an inbound request in bytes
     * @throws ConfigException if an error occurred
     */
    void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;

    /**
     * Get the maximum size of an inbound request.
     *
     * @return the maximum request size in bytes
     */
    int getMaximumInboundRequestSize();

    /**
     * Sets whether debug mode is enabled. Debug mode will disable cacheing and output useful warnings and logging.
     *
     * @param debug
     *            true to enable debug mode.
     */
    void setDebug(boolean debug);

    /**
     * Returns whether debug mode enabled.
     *
     * @return true if debug mode enabled.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isDebug();

    /**
     * Get the configured properties of this HTTP service.
     *
     * @return the properties
     */
    List<PropertyConfig> getProperties();

    /**
     * Get the value of a named property.
     *
     * @param name
     *            the name of the property to be retrieved.
     * @return the property read-only
     */
    PropertyConfig getProperty(String name);

    /**
     * Add a property with the given name. The value will be treated as a String type.
     *
     * @param name
     *            the name of the property to be added
     * @param value
     *            the value as a String
     * @return the property read-only
     * @throws ConfigException
     *             if the configuration is locked.
     */
    PropertyConfig addProperty(String name, String value) throws ConfigException;

    /**
     * Set the referenced property of a given name to the value of the given type. Note that the type
     * must be a Java Bean type. Using a type that is not a Java bean will result in a server startup error.
     *
     * @param name
     *            the name of the property to be added
     * @param type
     *            the class name of the type of the value.
     * @param value
     *            the value.
     * @throws ConfigException
     *            if the configuration is locked.
     * @return the property read-only
     */
    PropertyConfig addProperty(String name, String type, String value) throws ConfigException;

}
