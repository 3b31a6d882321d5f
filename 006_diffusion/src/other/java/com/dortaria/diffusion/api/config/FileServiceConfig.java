package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Interface through which the FileService configuration
 * may be modified.
 */
public interface FileServiceConfig extends Config {

    /**
     * Get the WebServer configuration that this FileService is part of.
     */
    @Deprecated
    WebServerConfig getWebServer();

    /**
     * Get the name of this FileService.
     */
    String getName();

    /**
     * Gets a list of all the virtual hosts for this FileService.
     *
     * @return An immutable list of virtual hosts.
     */
    List<VirtualHostConfig> getVirtualHosts();

    /**
     * Gets a virtual host with the given name in this FileService.
     *
     * @param name The unique name of the virtual host.
     * @return The virtual host or null if a host with that name is not defined.
     */
    VirtualHostConfig getVirtualHost(String name);

    /**
     * Adds a new virtual host to be hosted by this FileService.
     *
     * @param name The unique name of the virtual host.
     * @param host Host/IP string to match requests with.
     * @param port Port to use to match requests with 0 used for
     *        default handler, but further matching on host may be added later.
     *        '*' wildcard for any port.
     * @param filePath Path relative to root dir from which the virtual host will operate.
     *
     * @return The new virtual host.
     */
    VirtualHostConfig addVirtualHost(
        String name,
        String host,
        String port,
        String filePath)
        throws ConfigException;

    /**
     * Removes a virtual host to be hosted by this FileService.
     *
     * @param name The unique name of the virtual host to remove.
     *
     * @return The removed virtual host or null there was not a host with that name.
     */
    VirtualHostConfig removeVirtualHost(String name)
        throws ConfigException;

    /**
     * Sets the allotted time, in milliseconds, to wait between packets
     * for responding to requests at this node.
     *
     * @param timeout The number of milliseconds.
     */
    void setWriteTimeout(long timeout) throws ConfigException;

    /**
     * Returns the allotted time, in milliseconds, to wait between packets
     * for responding to requests at this node.
     *
     * @return The write timeout setting.
     */
    long getWriteTimeout();
}
