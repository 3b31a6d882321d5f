package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration for Journaling.
 * <p>
 * Dynamic configuration for Journaling can be read from a configuration file located in a configuration directory.
 *
 */
public interface JournalConfig extends Config {

    /**
     * Default configuration file name.
     */
    String DEFAULT_CONFIG_FILE = "journaling-status.properties";

    /**
     * Default configuration directory.
     */
    String DEFAULT_CONFIG_DIRECTORY = "etc";

    /**
     * Set the enabled flag.
     *
     * @param enabled
     *            The new value
     * @throws ConfigException
     *             if configuration is locked.
     */
    @SuppressWarnings("PMD.SignatureDeclareThrowsException")
    void setEnabled(boolean enabled) throws ConfigException;

    /**
     * Get enabled.
     *
     * @return the enabled state.
     */
    boolean isEnabled();

    /**
     * Set the configuration directory.
     *
     * @param configDirectory
     *            The directory.
     *
     * @throws ConfigException
     *            if configuration is locked.
     */
    void setConfigDirectory(String configDirectory) throws ConfigException;

    /**
     * Get the configuration directory.
     *
     * @return the configured directory.
     */
    String getConfigDirectory();

    /**
     * Set the configuration file.
     *
     * @param configFile
     *            The file name
     *
     * @throws ConfigException
     *             if configuration is locked.
     */
    void setConfigFile(String configFile) throws ConfigException;

    /**
     * Get the configuration file from which dynamic configuration for Journaling can be read.
     *
     * @return the configuration file.
     */
    String getConfigFile();


    /**
     * Sets the session properties to be journaled.
     *
     * @param sessionProperties the session properties to journal.
     * @throws ConfigException if the configuration is locked.
     */
    void setSessionProperties(List<String> sessionProperties) throws ConfigException;

    /**
     * Get the session properties to be journaled.
     *
     * @return the list of session properties to be journaled
     */
    List<String> getSessionProperties();

}
