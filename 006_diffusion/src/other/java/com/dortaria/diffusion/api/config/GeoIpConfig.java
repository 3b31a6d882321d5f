package com.dortaria.diffusion.api.config;

/**
 * Interface through which the GeoIP configuration may be modified.
 */
public interface GeoIpConfig extends Config {

    /**
     * Get the server configuration that controls this GeoIP.
     */
    @Deprecated
    ServerConfig getServer();

    /**
     * Sets whether GeoIP support is to be enabled.
     *
     * @param enabled {@code true} to enable GeoIP support. {@code false} otherwise.
     */
    void setEnabled(boolean enabled) throws ConfigException;

    /**
     * Determines whether GeoIP support is enabled.
     *
     * @return {@code true} if GeoIP support is enabled. {@code false} otherwise.
     */
    boolean isEnabled();

    /**
     * Sets the filename to be used for GeoIP database access.
     *
     * @param fileName Name of the file.
     */
    void setFileName(String fileName) throws ConfigException;

    /**
     * Obtains the filename to be used for GeoIP database access.
     *
     * @return The filename.
     */
    String getFileName();
}
