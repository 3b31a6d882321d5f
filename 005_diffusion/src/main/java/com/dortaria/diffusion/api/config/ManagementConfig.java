package com.dortaria.diffusion.api.config;

/**
 * Configuration for JMX Management.
 *
 */
public interface ManagementConfig extends Config {

    /**
     * Set the JMX host.
     *
     * @param host
     *            the JMX host.
     *
     * @throws ConfigException
     *             if an error occurs (e.g. JMX not supported).
     */
    void setHost(String host) throws ConfigException;

    /**
     * Get the JMX host.
     *
     * @return the JMX host.
     */
    String getHost();

    /**
     * Set the JMX registry port.
     *
     * @param port
     *            the registry port.
     *
     * @throws ConfigException
     *             if an error occurs (e.g. JMX not supported).
     */
    void setRegistryPort(int port) throws ConfigException;

    /**
     * Get the JMX registry port.
     *
     * @return the registry port.
     */
    int getRegistryPort();

    /**
     * Set the JMX connection port.
     *
     * @param port
     *            the connection port.
     *
     * @throws ConfigException
     *             if an error occurs (e.g. JMX not supported).
     */
    void setConnectionPort(int port) throws ConfigException;

    /**
     * Get the JMX connection port.
     *
     * @return the connection port.
     */
    int getConnectionPort();

    /**
     * Get the JMX keystore config.
     *
     * @return the JMX keystore config.
     */
    KeyStoreConfig getKeystoreConfig();

    /**
     * Set the JMX keystore config.
     *
     * @param keystoreConfig
     *            the JMX keystore config.
     *
     * @throws ConfigException
     *             if an error occurs (e.g. JMX not supported).
     */
    void setKeystoreConfig(final KeyStoreConfig keystoreConfig) throws ConfigException;

    /**
     * Sets whether or not JMX management is enabled.
     *
     * @param enabled
     *        if {@code true}, JMX management is enabled.
     * @throws ConfigException
     *         if the configuration has been locked.
     */
    void setEnabled(boolean enabled) throws ConfigException;

    /**
     * Returns whether or not JMX management is enabled.
     *
     * @return {@code true} if JMX management is enabled.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isEnabled();

    /**
     * Returns whether topics are registered with the management service.
     *
     * @return {@code true} if topics are registered.
     */
    boolean isRegisteringTopics();
}
