package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Interface through which the Management configuration may be modified.
 */
public interface ManagementConfig extends Config {

    /**
     * Get the server configuration that controls this management.
     */
    @Deprecated
    ServerConfig getServer();

    /**
     * Set the host (bind) address of the server.
     *
     * @param host A host name or IP address.
     */
    void setHost(String host) throws ConfigException;

    /**
     * Get the configured host address.
     */
    String getHost();

    /**
     * Sets the registry port used by the Management Service.
     *
     * @param registryPort The port.
     */
    void setRegistryPort(int registryPort) throws ConfigException;

    /**
     * Returns the registry port used by the Management Service.
     *
     * @return The port number.
     */
    int getRegistryPort();

    /**
     * Sets the connection port used by the Management Service.
     *
     * @param connectionPort The port.
     */
    void setConnectionPort(int connectionPort) throws ConfigException;

    /**
     * Returns the connection port used by the Management Service.
     *
     * @return The port number.
     */
    int getConnectionPort();

    /**
     * Sets whether the Management Service should register topic information with the Management Console.
     *
     * @param registerTopics Whether to register topics.
     */
    @Deprecated
    void setRegisterTopics(boolean registerTopics) throws ConfigException;

    /**
     * Gets whether the Management Service should register topic information with the Management Console.
     *
     * @return Whether to register topics.
     */
    @Deprecated
    boolean isRegisteringTopics();

    /**
     * Sets whether Management Service is enabled.
     *
     * @param colonyManagementEnabled {@code true} to enable the Management Service.
     */
    void setEnabled(boolean colonyManagementEnabled) throws ConfigException;

    /**
     * Gets whether the Management Service is enabled.
     *
     * @return {@code true} if enabled, false otherwise.
     */
    boolean isEnabled();

    /**
     * Get an immutable list of the configured users for status access.
     */
    List<ManagementUserConfig> getUsers();

    /**
     * Gets the status user configuration for the given name.
     *
     * @param name The name of the user.
     * @return The configuration for status user access;
     *         null if a matching user is not defined.
     */
    ManagementUserConfig getUser(String name);

    /**
     * Adds a status user with the specified name.
     *
     * @param name The name of the user.
     * @return The configuration for the new status user.
     */
    ManagementUserConfig addUser(String name) throws ConfigException;
}
