package com.dortaria.diffusion.api.config;

/**
 * Interface through which the Hooks configuration may be modified.
 */
public interface HooksConfig extends Config {

    /**
     * Get the server configuration that controls this Hooks.
     */
    @Deprecated
    ServerConfig getServer();

    /**
     * Sets the startup hook, which is a class that implements StartupHook and
     * has a default constructor.
     *
     * @param startupHookClass The class of the startup hook;
     */
    void setStartupHook(String startupHookClass) throws ConfigException;

    /**
     * Returns the startup hook, if any, which is the class that implements the
     * StartupHook.
     *
     * @return The class of the startup hook.
     */
    String getStartupHook();

    /**
     * Sets the shutdown hook, which is a class that implements ShutdownHook and
     * has a default constructor.
     *
     * @param shutdownHookClass The class of the shutdown hook;
     */
    void setShutdownHook(String shutdownHookClass) throws ConfigException;

    /**
     * Returns the shutdown hook, if any, which is the class that implements the
     * ShutdownHook.
     *
     * @return The class of the shutdown hook.
     */
    String getShutdownHook();
}
