package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.LogDescription;

import java.util.List;

/**
 * Interface through which a Publisher configuration may be modified.
 */
public interface PublisherConfig extends Config {

    /**
     * Get the server configuration that controls this Publisher.
     */
    @Deprecated
    ServerConfig getServer();

    /**
     * Get the name of the publisher.
     */
    String getName();

    /**
     * Get the class instantiated for this publisher on creation.
     */
    String getClassName();

    /**
     * Sets the list of topics that this publisher will publish.
     *
     * @param topics The pipe separated list of topics.
     */
    void setTopics(String topics) throws ConfigException;

    /**
     * Returns a list of the topics published by this publisher. If more than
     * one topic is published a pipe character must be used as a separator.
     */
    String getTopics();

    /**
     * Sets whether this publisher will be available (and deployed at start up)
     * or not.
     *
     * @param enabled {@code true} to enable this publisher.{@code false} otherwise.
     */
    void setEnabled(boolean enabled) throws ConfigException;

    /**
     * Determines whether this publisher is enabled or not.
     *
     * @return {@code true} if this publisher is enabled.
     */
    boolean isEnabled();

    /**
     * Sets whether this publisher will be auto-started at server
     * initialization.
     *
     * @param autoStart {@code true} to auto-start this publisher;
     */
    void setAutoStart(boolean autoStart) throws ConfigException;

    /**
     * Determines whether this publisher will be auto-started at server
     * initialization.
     *
     * @return The auto-start setting for this publisher.
     */
    boolean isAutoStart();

    /**
     * Set for local self-aliasing of the topics published.
     *
     * @param topicAliasing {@code true} to turn self aliasing on;
     */
    void setTopicAliasing(boolean topicAliasing) throws ConfigException;

    /**
     * Determines if an aliasing optimization is enabled for publication.
     *
     * @return {@code true} if aliasing is permitted.
     */
    boolean isTopicAliasing();

    /**
     * Set the timeout (in milliseconds) that the session will wait before considering a request lost.
     *
     * @param ackTimeout The timeout period.
     */
    void setAckTimeout(long ackTimeout) throws ConfigException;

    /**
     * Get the timeout (in milliseconds) that the session will wait before considering a request lost.
     */
    long getAckTimeout();

    /**
     * Allows auto-acking to be enabled.
     *
     * @param autoAck {@code true} to enable auto-acking;
     */
    void setAutoAck(boolean autoAck) throws ConfigException;

    /**
     * Determines whether auto-acking is enabled.
     */
    boolean isAutoAck();

    /**
     * Setting for this publisher where, if it fails to load, the server will
     * halt.
     *
     * @param stopServerIfNotLoaded {@code true} to stop server if this publisher fails to load.
     */
    void setStopServerIfNotLoaded(boolean stopServerIfNotLoaded) throws ConfigException;

    /**
     * Determines whether to stop the server if this publisher fails to load.
     *
     * @return {@code true} if server will stop.
     */
    boolean isStopServerIfNotLoaded();

    /**
     * Changes the log level of the publisher.
     *
     * @param logLevel the new logging level
     */
    void setLogLevel(LogDescription.LogLevel logLevel) throws ConfigException;

    /**
     * Get the configured logging level for this publisher.
     */
    LogDescription.LogLevel getLogLevel();

    /**
     * Gets an immutable list of the remote servers with which the publisher
     * may establish connections.
     *
     * @return An immutable list of the remote servers or an empty list if no
     *         remote servers are defined.
     */
    List<RemoteServerConfig> getRemoteServers();

    /**
     * Gets a remote server with the given name associated with this publisher.
     *
     * @param name The name identifier of the remote server.
     * @return The server identified or null if the server is not defined.
     */
    RemoteServerConfig getRemoteServer(String name);

    /**
     * Adds a remote server with the given name and connection details.
     *
     * If an existing server is already defined with the same name, but the host and/or port is different,
     * an exception is thrown.
     *
     * @param name The name given to the remote server for future reference.
     * @param host The host/IP address of the remote server.
     * @param port The port number used to connect to the remote server;
     * @return The remote server configuration.
     */
    RemoteServerConfig addRemoteServer(String name, String host, int port)
        throws ConfigException;

    /**
     * Gets a list of the configured properties for this publisher as immutable PropertyConfigs.
     */
    List<PropertyConfig> getProperties();

    /**
     * Gets a property with the given name defined for this publisher
     * as an immutable PropertyConfig. If that property has not been configured,
     * null will be returned.
     *
     * @param propertyName The name of the property.
     */
    PropertyConfig getProperty(String propertyName);

    /**
     * Gets a property with the given name defined for this publisher.
     * If that property has not been configured,
     * null will be returned.
     * This is just a convenience for getProperty(String).getValue().
     *
     * @param propertyName the name of the property.
     */
    String getPropertyValue(String propertyName);

    /**
     * Convenience method to add the given property and its value to this publisher as a String type.
     * If the property already exists, its value will be changed.
     *
     * @param propertyName the name of the property.
     * @param propertyValue the value of the property.
     */
    PropertyConfig addProperty(String propertyName, String propertyValue)
        throws ConfigException;

    /**
     * Adds the given property and its value to this publisher as the given type.
     * If the property already exists, its value will be changed.
     *
     * @param propertyName the name of the property.
     * @param propertyType the type of the property as defined by PropertiesConfig.
     *                     If null or empty, the property type will be set as
     *                     PropertiesConfig.TYPE_STRING.
     * @param propertyValue the value of the property.
     */
    PropertyConfig addProperty(
        String propertyName,
        String propertyType,
        String propertyValue)
        throws ConfigException;

    /**
     * Get an immutable list of the configured subscription validation policies
     * for this publisher.
     */
    List<SubscriptionValidationPolicyConfig> getSubscriptionValidationPolicies();

    /**
     * Get a subscription validation policy defined for this publisher by its
     * name.
     *
     * @param name The name of the policy to return.
     * @return The subscription validator specific config,
     *         null if a matching subscription validation policy did not exist.
     */
    SubscriptionValidationPolicyConfig getSubscriptionValidationPolicy(String name);

    /**
     * Add a subscription validation policy to this publisher.
     * If the specified subscription validation policy already exists,
     * this operation returns the existing policy.
     *
     * @param name The name of the policy to add.
     * @return The subscription validator specific configuration, new or existing.
     */
    SubscriptionValidationPolicyConfig addSubscriptionValidationPolicy(String name)
        throws ConfigException;

    /**
     * Remove a subscription validation policy from this publisher if it exists.
     *
     * @param name The name of the policy to remove.
     * @return The removed subscription validator specific configuration,
     *         or null if policy to remove did not exist.
     */
    SubscriptionValidationPolicyConfig removeSubscriptionValidationPolicy(String name);
}
