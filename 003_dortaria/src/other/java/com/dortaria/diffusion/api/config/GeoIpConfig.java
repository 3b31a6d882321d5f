package com.dortaria.diffusion.api.config;

/**
 * GeoIP configuration.
 *
 */
public interface GeoIpConfig extends Config
{
    /**
     * Get server to which GeoIP configuration applies.
     *
     * @return server to which GeoIP configuration applies
     */
    public ServerConfig getServer();
    
    /**
     * Set whether GeoIP is enabled.
     *
     * @param enabled true if GeoIP is enabled
     * @throws ConfigException on failure
     */
    public void setEnabled(boolean enabled) throws ConfigException;

    /**
     * Indicates whether GeoIP is enabled.
     *
     * @return true if GeoIP is enabled
     */
    public boolean isEnabled();

    /**
     * Set the GeoIP database file name.
     *
     * @param fileName file name of the GeoIP database file
     * @throws ConfigException on failure
     */
    public void setFileName(String fileName) throws ConfigException;

    /**
     * Get the GeoIP database file name.
     *
     * @return file name of the GeoIP database file
     */
    public String getFileName();
}
