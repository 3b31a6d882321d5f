package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration of a File Service definition.
 *
 */
public interface FileServiceConfig extends Config {

    /**
     * Get the name of the file service.
     *
     * @return the name
     */
    String getName();

    /**
     * Get the read-only instances of the defined virtual hosts.
     *
     * @return the virtual hosts
     */
    List<VirtualHostConfig> getVirtualHosts();

    /**
     * Get a defined virtual host by name. This is a read-only copy and any
     * modifications to it will have no effect on the server.
     *
     * @param virtualHost
     *            the name of the virtual host
     * @return the value of the configured virtual host
     */
    VirtualHostConfig getVirtualHost(String virtualHost);

    /**
     * Add a new virtual host to this file service.
     *
     * @param virtualHost
     *            the name of the virtual host
     * @param urlPattern
     *            the url pattern match for this host
     * @param directory
     *            the directory to serve files from
     * @param defaultFile
     *            the name of the default file to serve from the directory
     * @return the read-only value of the configured virtual host
     * @throws ConfigException
     *             if the virtual host is already configured
     */
    VirtualHostConfig addVirtualHost(String virtualHost, String urlPattern, String directory, String defaultFile)
        throws ConfigException;

    /**
     * Remove a virtual host from this file service.
     *
     * @param virtualHost
     *            the name of the virtual host to be removed.
     * @return the read-only virtual host value that was removed from the list
     * @throws ConfigException
     *             if the configuration is locked.
     */
    VirtualHostConfig removeVirtualHost(String virtualHost) throws ConfigException;

    /**
     * Set the timeout for writes to clients (in milliseconds).
     * @param writeTimeout the timeout to use, must be a positive value
     * @throws ConfigException
     *            if the write timeout was invalid
     */
    void setWriteTimeout(long writeTimeout) throws ConfigException;

    /**
     * Get the timeout for writes to clients (in milliseconds).
     * @return the timeout
     */
    long getWriteTimeout();
}
