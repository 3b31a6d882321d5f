package com.dortaria.diffusion.api.config;

/**
 * Interface through which the Auto-Deployment configuration may be modified.
 */
public interface AutoDeploymentConfig extends Config {

    /**
     * Get the server configuration that controls this auto-deployment.
     */
    @Deprecated
    ServerConfig getServer();

    /**
     * Sets the directory in which the classes to be deployed will be located.
     * If this directory is relative, it is interpreted relative to the root
     * install directory.
     *
     * @param directory The set of class files to auto-deploy.
     */
    void setDirectory(String directory) throws ConfigException;

    /**
     * Returns the configured directory in which the classes to be deployed will
     * be located.
     *
     * @return The set of class files to auto-deploy.
     */
    String getDirectory();

    /**
     * Sets the frequency (in milliseconds) with which the class directory
     * will be scanned.
     *
     * @param frequency The frequency in milliseconds.
     */
    void setScanFrequency(long frequency) throws ConfigException;

    /**
     * Returns the configured frequency (in milliseconds) with which the class
     * directory will be scanned.
     *
     * @return The configured frequency in milliseconds.
     */
    long getScanFrequency();
}
