package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link WebServerConfig} represents a web server entry that is configured within diffusion. It is used to associate the details of a web server with a diffusion server deployment.
 */
public interface WebServerConfig extends Config {
    
    /**
     * Returns the server the web server entry belongs to.
     * 
     * @return the server
     */
    @Deprecated
    public ServerConfig getServer();
    
    /**
     * Returns the web server name.
     * 
     * @return the name
     */
    public String getName();
    
    /**
     * Returns the client service configuration tree.
     * 
     * @return the client service configuration tree
     */
    public ClientServiceConfig getClientService();
    
    /**
     * Sets the named client service entry.
     * 
     * @param name the name of the client service
     * 
     * @return the client service entry
     * 
     * @throws ConfigException
     */
    public ClientServiceConfig setClientService(String name) throws ConfigException;
    
    /**
     * Removes any client service entry.
     * 
     * @return the removed client service entry
     * 
     * @throws ConfigException
     */
    public ClientServiceConfig removeClientService() throws ConfigException;
    
    /**
     * Returns a list of HTTP service entries.
     * 
     * @return the list of HTTP service entries
     */
    public List<HTTPServiceConfig> getHTTPServices();
    
    /**
     * Returns a HTTP service entry.
     * 
     * @param name the HTTP service name
     * 
     * @return the HTTP service entry
     */
    public HTTPServiceConfig getHTTPService(String name);
    
    /**
     * Adds a named HTTP service entry.
     * 
     * @param name the HTTP service name
     * @param path the HTTP service path
     * @param className the class name of the HTTP service
     * @return the HTTP service entry
     * 
     * @throws ConfigException
     */
    public HTTPServiceConfig addHTTPService(String name, String path, String className) throws ConfigException;
    
    /**
     * Removes a HTTP service entry.
     * 
     * @param name the HTTP service name
     * @return the removed HTTP service entry
     * 
     * @throws ConfigException
     */
    public HTTPServiceConfig removeHTTPService(String name) throws ConfigException;
    
    /**
     * Returns a file service entry.
     * 
     * @return the file service entry
     */
    public FileServiceConfig getFileService();
    
    /**
     * Sets a named file service entry.
     * 
     * @param name the file service name
     * 
     * @return the file service entry
     * 
     * @throws ConfigException
     */
    public FileServiceConfig setFileService(String name) throws ConfigException;
    
    /**
     * Removes a file service entry.
     * 
     * @return the removed file service entry
     * 
     * @throws ConfigException
     */
    public FileServiceConfig removeFileService() throws ConfigException;
    
}
