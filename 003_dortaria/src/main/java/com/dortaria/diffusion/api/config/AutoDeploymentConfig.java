package com.dortaria.diffusion.api.config;

/**
 * Auto deployment configuration.
 *
 */
public interface AutoDeploymentConfig extends Config
{
    /**
     * Get server to which auto-deployment applies.
     *
     * @return server to which auto-deployment applies
     */
    public ServerConfig getServer();

    /**
     * Set directory to be scanned for delta stream definitions.
     *
     * @param directory directory to be scanned for delta stream definitions
     * @throws ConfigException on failure
     */
    public void setDirectory(String directory) throws ConfigException;

    /**
     * Get directory to be scanned for delta stream definitions.
     *
     * @return directory to be scanned for delta stream definitions
     */
    public String getDirectory();

    /**
     * Set frequency at which scndir.directory will be scanned for new or
     * changed delta stream definitions.
     *
     * @param scanFrequency frequency, in milliseconds, at which scndir.directory will be scanned for
     * new or changed delta stream definitions
     * @throws ConfigException on failure
     */
    public void setScanFrequency(long scanFrequency) throws ConfigException;

    /**
     * Get frequency at which scndir.directory will be scanned for new or changed
     * delta stream definitions.
     *
     * @return frequency, in milliseconds, at which scndir.directory will be
     * scanned for new or changed delta stream definitions
     */
    public long getScanFrequency();
}
