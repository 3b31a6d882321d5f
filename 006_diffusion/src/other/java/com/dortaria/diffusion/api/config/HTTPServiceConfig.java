package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Interface through which the HTTPService configuration may be modified.
 */
public interface HTTPServiceConfig extends Config {

    /**
     * Get the WebServer configuration that this HTTPService is part of.
     */
    @Deprecated
    WebServerConfig getWebServer();

    /**
     * Get the name of this HTTPService.
     */
    String getName();

    /**
     * Get the class name for this HTTPService.
     */
    String getClassName();

    /**
     * Gets the URI pattern for this HTTP Service.
     */
    String getUrlPattern();

    /**
     * Sets the log for this HTTPService.
     *
     * To increase or decease logging for several different HTTPService's, the
     * user can configure a log that multiple HTTPService's can share.
     *
     * The log field is a file pattern to be interpreted by the Diffusion logging system.
     * <pre>
     *  e.g.  HTTPService_%u_%g
     *  </pre>
     * The following table describes the syntax of the variables that can be used in the pathname:
     *
     * <table border="1" cellpadding="5">
     *  <tr>
     *      <td>%h</td><td>The value of the java.home system property.</td>
     *  </tr>
     *  <tr>
     *      <td>%t</td><td>The path of the system-specific temporary-file directory.</td>
     *  </tr>
     *  <tr>
     *      <td>%u</td><td>A unique number to resolve conflicts.</td>
     *  </tr>
     *  <tr>
     *      <td>%g</td><td>The log generation number.</td>
     *  </tr>
     *  <tr>
     *      <td>%%</td><td>The percent sign character.</td>
     *  </tr>
     * </table>
     *
     * @param logName The name of the log for the HTTPService.
     */
    void setLog(String logName) throws ConfigException;

    /**
     * Gets the configured logger name if any for this HTTPService.
     *
     * @return The name of the logger for this HTTPService or null if no log has been configured.
     */
    String getLog();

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
     * Allows configuration of whether debug messages should be sent in HTTP responses.
     *
     * @param debug {@code true} if debug messages should be sent; {@code false} otherwise.
     *
     */
    public void setDebug(boolean debug);

    /**
     * Determines whether debug messages may be sent in HTTP responses.
     * @return {@code true} if debug messages maybe sent; {@code false} otherwise.
     */
    boolean isDebug();

    /**
     * Gets a list of the configured properties for this HTTPService as immutable PropertyConfigs.
     */
    List<PropertyConfig> getProperties();

    /**
     * Gets a property with the given name defined for this HTTPService
     * as an immutable PropertyConfig. If that property has not been configured,
     * null will be returned.
     *
     * @param propertyName The name of the property.
     */
    PropertyConfig getProperty(String propertyName);

    /**
     * Convenience method to add the given property and its value to this HTTPService as a String type.
     * If the property already exists, its value will be changed.
     *
     * @param propertyName The name of the property.
     * @param propertyValue The value of the property.
     */
    PropertyConfig addProperty(String propertyName, String propertyValue)
        throws ConfigException;

    /**
     * Adds the given property and its value to this HTTPService as the given type.
     * If the property already exists, its value will be changed.
     *
     * @param propertyName The name of the property.
     * @param propertyType The type of the property as defined by PropertiesConfig.
     *                     If null or empty, the property type will be set as
     *                     PropertiesConfig.TYPE_STRING.
     * @param propertyValue The value of the property.
     */
    PropertyConfig addProperty(
        String propertyName,
        String propertyType,
        String propertyValue)
        throws ConfigException;
}
