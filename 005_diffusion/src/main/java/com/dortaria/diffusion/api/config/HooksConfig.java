package com.dortaria.diffusion.api.config;

/**
 * Configuration of Hooks.
 *
 */
public interface HooksConfig extends Config {

    /**
     * Set the name of the startup hook to execute.
     *
     * @param startupHook
     *            name of the startup hook.
     *
     * @throws ConfigException
     *            if an error occurs (e.g. unable to load the configured hook).
     */
    void setStartupHook(String startupHook) throws ConfigException;

    /**
     * Get the name of the startup hook to execute.
     *
     * @return the name of the startup hook.
     */
    String getStartupHook();

    /**
     * Set the name of the shutdown hook to execute.
     *
     * @param shutdownHook
     *            name of the shutdown hook.
     *
     * @throws ConfigException
     *            if an error occurs (e.g. unable to load the configured hook).
     */
    void setShutdownHook(String shutdownHook) throws ConfigException;

    /**
     * Get the name of the shutdown hook to execute.
     *
     * @return the name of the shutdown hook.
     */
    String getShutdownHook();

}
