package com.dortaria.diffusion.api.config;

/**
 * Configuration for a Key Store.
 *
 */
public interface KeyStoreConfig extends Config {

    /**
     * Set the keystore file name.
     *
     * @param keystoreFile
     *            the keystore file name.
     *
     * @throws ConfigException
     *            (a) if a recoverable error occurs, (b) if no keystore file is specified, or (c) if the file specified
     *            doesn't exist.
     */
    void setFile(String keystoreFile) throws ConfigException;

    /**
     * Get the file name value.
     *
     * @return the file name of the keystore.
     */
    String getFile();

    /**
     * Set the keystore file password.
     *
     * @param password
     *            the keystore password.
     *
     * @throws ConfigException
     *            (a) if a recoverable error occurs, or (b) if no password is specified.
     */
    void setPassword(String password) throws ConfigException;

    /**
     * Get the password.
     *
     * @return the password of the keystore.
     */
    String getPassword();

    /**
     * Set the mandatory flag for keystore configuration. If true then a configuration which does not
     * contain the attributes required to open a keystore will be considered a startup error.
     *
     * @param mandatory
     *            true if a missing configuration is regarded as an error at startup.
     *
     * @throws ConfigException
     *            if a recoverable error occurs.
     */
    void setMandatory(boolean mandatory) throws ConfigException;

    /**
     * Get the mandatory value.
     *
     * @return true if the keystore configuration is mandatory.
     */
    boolean isMandatory();

}
