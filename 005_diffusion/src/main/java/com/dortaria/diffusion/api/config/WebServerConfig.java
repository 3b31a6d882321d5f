package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Web Server configuration.
 * 
 */
public interface WebServerConfig extends Config
{
    /**
     * @return the name of the Web Server.
     */
    public String getName();

    /**
     * @return the Client service configuration.
     */
    public ClientServiceConfig getClientService();

    /**
     * @param name
     *            the name of the Client service to use.
     * @return the Client service added
     * @throws ConfigException
     *             If the name is invalid
     */
    public ClientServiceConfig setClientService(String name) throws ConfigException;

    /**
     * Removes the client service.
     * 
     * @return the client service removed
     * @throws ConfigException
     *             If invalid
     */
    public ClientServiceConfig removeClientService() throws ConfigException;

    /**
     * @return the HTTP service configurations.
     */
    public List<HTTPServiceConfig> getHTTPServices();

    /**
     * @param name
     *            of the HTTP service to retrieve.
     * @return the HTTP service configuration of the specified name.
     */
    public HTTPServiceConfig getHTTPService(String name);

    /**
     * @param name
     *            of the HTTP service to add.
     * @param address
     *            network interface address to bind.
     * @param port
     *            port to bind.
     * @return the HTTP service configuration that has been added.
     * @throws ConfigException
     *             If invalid
     */
    public HTTPServiceConfig addHTTPService(String name, String address, String port)
        throws ConfigException;

    /**
     * @param name
     *            of the HTTP service to remove.
     * @return the HTTP service configuration that has been removed.
     * @throws ConfigException
     *             If invalid
     */
    public HTTPServiceConfig removeHTTPService(String name) throws ConfigException;

    /**
     * @return the File service configuration.
     */
    public FileServiceConfig getFileService();

    /**
     * @param name
     *            the name of the file service configuration to use.
     * @return the File service configuration that has been added
     * @throws ConfigException
     *             If the name of the file service configuration is invalid.
     */
    public FileServiceConfig setFileService(String name) throws ConfigException;
    
    /**
     * @return the File service configuration that has been removed
     * @throws ConfigException
     *             If invalid.
     */
    public FileServiceConfig removeFileService() throws ConfigException;

    /**
     * @return the REST service configuration or null if there is none configured.
     */
    public RestServiceConfig getRestServiceConfig();

    /**
     * Set the REST service configuration (if not already configured)
     * 
     * @return the REST service configuration that has been added
     * @throws ConfigException
     *             If invalid.
     */
    public RestServiceConfig setRestServiceConfig() throws ConfigException;
    
    /**
     * Remove the REST service configuration
     * 
     * @throws ConfigException
     *             If invalid.
     */
    public void removeRestServiceConfig() throws ConfigException;
}
