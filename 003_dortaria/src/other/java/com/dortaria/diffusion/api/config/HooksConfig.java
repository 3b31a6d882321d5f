package com.dortaria.diffusion.api.config;

/**
 * Hooks classes configuration.
 *
 */
public interface HooksConfig extends Config
{
    /**
     * Get server to which hooks configuration applies.
     *
     * @return server to which hooks configuration applies
     */
    public ServerConfig getServer();
    
    /**
     * Set class name of hook to be run on startup.
     *
     * @param startupHookClassName class name of hook to be run on startup
     * @throws ConfigException on failure
     */
    public void setStartupHook(String startupHookClassName) throws ConfigException;

    /**
     * Get class name of hook to be run on startup.
     *
     * @return class name of hook to be run on startup
     */
    public String getStartupHook();

    /**
     * Set class name of hook to be run on shutdown.
     *
     * @param shutdownHookClassName class name of hook to be run on shutdown
     * @throws ConfigException on failure
     */
    public void setShutdownHook(String shutdownHookClassName) throws ConfigException;

    /**
     * Get class name of hook to be run on shutdown.
     *
     * @return class name of hook to be run on shutdown
     */
    public String getShutdownHook();
}
