package com.dortaria.diffusion.api.config;

/**
 * Interface through which the KeyStore configuration may be modified.
 */
public interface KeyStoreConfig extends Config {

    /**
     * Get the connector configuration that this key store is part of.
     */
    @Deprecated
    ConnectorConfig getConnector();

    /**
     * Sets the key store file location.
     *
     * @param fileName The name of the key store file
     */
    void setFile(String fileName) throws ConfigException;

    /**
     * Get the key store file location.
     *
     * @return The name of the key store file;
     */
    String getFile();

    /**
     * Set the password for the key store.
     *
     * @param password The key store password.
     */
    void setPassword(String password) throws ConfigException;

    /**
     * Get the password for the key store.
     *
     * @return The password.
     */
    String getPassword();

    /**
     * Set whether the key store must exist when the server is started.
     *
     * @param mandatory {@code true} if the key store is mandatory;
     */
    void setMandatory(boolean mandatory) throws ConfigException;

    /**
     * Get whether the key store must exist when the server is started.
     *
     * @return {@code true} if the key store is mandatory;
     */
    boolean isMandatory();
}
