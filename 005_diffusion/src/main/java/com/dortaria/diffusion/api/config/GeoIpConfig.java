package com.dortaria.diffusion.api.config;

/**
 * Configuration of GeoIp.
 *
 */
public interface GeoIpConfig extends Config {

    /**
     * Set the enabled state for GeoIp.
     *
     * @param enabled
     *            true if enabled.
     *
     * @throws ConfigException
     *            if an error occurs (e.g. GeoIp is not supported).
     */
    void setEnabled(boolean enabled) throws ConfigException;

    /**
     * Returns true if GeoIp is enabled, false otherwise.
     *
     * @return true if GeoIp is enabled.
     */
    boolean isEnabled();

    /**
     * Set the GeoIp file name.
     *
     * @param fileName
     *            the GeoIp file name.
     *
     * @throws ConfigException
     *            if an error occurred (e.g. File not found).
     */
    void setFileName(String fileName) throws ConfigException;

    /**
     * Get the GeoIp file name.
     *
     * @return the GeoIp file name.
     */
    String getFileName();

}
