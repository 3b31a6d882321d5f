package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * File service configuration.
 *
 */
public interface FileServiceConfig extends Config
{
    /**
     * Get web server to which file service applies.
     *
     * @return web server to which file service applies
     */
    public WebServerConfig getWebServer();

    /**
     * Get name of file service.
     *
     * @return name of file service
     */
    public String getName();

    /**
     * Get list of virtual host configurations.
     *
     * @return list of virtual host configurations
     */
    public List<VirtualHostConfig> getVirtualHosts();

    /**
     * Get named virtual host configuration.
     *
     * @param name name of virtual host configuration
     *
     * @return named virtual host configuration
     */
    public VirtualHostConfig getVirtualHost(String name);

    /**
     * Add named virtual host configuration.
     *
     * @param name name of virtual host configuration
     * @param protocol protocol of file service URLs
     * @param host host for file service URLs
     * @param port port for file service URLs
     *
     * @return new named virtual host configuration
     * @throws ConfigException on failure
     */
    public VirtualHostConfig addVirtualHost(String name, String protocol, String host, String port) throws ConfigException;

    /**
     * Remove named virtual host configuration.
     *
     * @param name name of virtual host configuration
     *
     * @return removed named virtual host configuration
     * @throws ConfigException on failure
     */
    public VirtualHostConfig removeVirtualHost(String name) throws ConfigException;

    /**
     * Set write timeout.
     *
     * @param writeTimeout timeout on writing file data, in milliseconds
     * @throws ConfigException on failure
     */
    public void setWriteTimeout(long writeTimeout) throws ConfigException;

    /**
     * Get write timeout.
     *
     * @return timeout on writing file data, in milliseconds
     */
    public long getWriteTimeout();
}
