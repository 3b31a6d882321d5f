package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Web server configuration interface.
 *
 */
public interface WebServerConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

  /**
   * Return the web server name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Return the client service configuration.
   *
   * @return Client service configuration.
   */
  public ClientServiceConfig getClientService();

  /**
   * Set the client service for this service.
   * 
   * @param className
   *          The class name.
   * @return The client service definition.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ClientServiceConfig setClientService(
    String className) throws
    ConfigException;

  /**
   * Remove the client service for this service.
   * 
   * @return The client service definition that was removed.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ClientServiceConfig removeClientService() throws
      ConfigException;

  /**
   * Return the list of HTTP service configurations.
   *
   * @return The list of HTTP service configurations.
   */
  public List<HTTPServiceConfig> getHTTPServices();

  /**
   * Return the HTTP service configuration by name.
   * 
   * @param name
   *          The service name.
   * @return The HTTP service configuration or null.
   */
  public HTTPServiceConfig getHTTPService(
    String name);

  /**
   * Add an HTTP service configuration.
   * 
   * @param name
   *          The service name.
   * @param pattern
   *          The URL pattern.
   * @param className
   *          The class name.
   * @return The HTTP service configuration.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public HTTPServiceConfig addHTTPService(
    String name,
    String pattern,
    String className) throws
    ConfigException;

  /**
   * Remove a HTTP service configuration.
   * 
   * @param name
   *          The service name.
   * @return The HTTP service configuration that was removed or null.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public HTTPServiceConfig removeHTTPService(
    String name) throws
    ConfigException;

  /**
   * Return the file service configuration.
   *
   * @return File service configuration.
   */
  public FileServiceConfig getFileService();

  /**
   * Set the file service for this Web server.
   * 
   * @param documentRoot
   *          The document root.
   * @return The file service configuration.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public FileServiceConfig setFileService(
    String documentRoot) throws
    ConfigException;

  /**
   * Remove the file service for this Web server.
   * 
   * @return The file service configuration that was removed.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public FileServiceConfig removeFileService() throws
      ConfigException;
}
