/*
 * Holds auto-deployment settings belonging to a server configuration: a directory, null until set,
 * and a scan frequency that starts at 5000. Both setters refuse changes once the configuration is
 * locked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.AutoDeploymentConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ServerConfig;

public final class AutoDeploymentConfigImpl extends ConfigImpl
    implements AutoDeploymentConfig {

    private final ServerConfig theServer;

    private String theDirectory = null;
    private long theScanFrequency = 5000;

    public AutoDeploymentConfigImpl(ServerConfig server) {
        theServer = server;
    }

    @Override
    public ServerConfig getServer() {
        return theServer;
    }

    @Override
    public void setDirectory(String directory) throws ConfigException {
        // The directory is stored exactly as given, including null, with no trimming or checks.
        failIfLocked();
        theDirectory = directory;
    }

    @Override
    public String getDirectory() {
        return theDirectory;
    }

    @Override
    public void setScanFrequency(long frequency) throws ConfigException {
        failIfLocked();
        // The allowed range is 1 to Long.MAX_VALUE. Zero or a negative value throws
        // ConfigException and keeps the previous value.
        theScanFrequency = checkRange("Auto deployment scan frequency", frequency, 1, Long.MAX_VALUE);
    }

    @Override
    public long getScanFrequency() {
        return theScanFrequency;
    }

}
