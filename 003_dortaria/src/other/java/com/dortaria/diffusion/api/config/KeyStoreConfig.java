package com.dortaria.diffusion.api.config;

/**
 * Key store configuration.
 *
 */
public interface KeyStoreConfig extends Config
{
    /**
     * Get connector to which key store configuration applies.
     *
     * @return connector to which key store configuration applies
     */
    public ConnectorConfig getConnector();

    /**
     * Set file key store file path.
     *
     * @param path key store file path
     * @throws ConfigException on failure
     */
    public void setFile(String path) throws ConfigException;

    /**
     * Get key store file path.
     *
     * @return key store file path
     */
    public String getFile();

    /**
     * Set password for key store file
     *
     * @param password key store password
     * @throws ConfigException on failure
     */
    public void setPassword(String password) throws ConfigException;

    /**
     * Get password for key store file.
     *
     * @return key store password
     */
    public String getPassword();

    /**
     * Set if the key store is mandatory
     *
     * @param mandatory true if the key store identified must exist
     * @throws ConfigException on failure
     */
    public void setMandatory(boolean mandatory) throws ConfigException;

    /**
     * Get if the key store is mandatory.
     *
     * @return true if the key store identified must exist
     */
    public boolean isMandatory();
}
