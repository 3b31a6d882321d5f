package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Server configuration interface. The root of the configuration DOM.
 *
 */
public interface ServerConfig extends RootConfig {

  /**
   * Set the name of the server.
   *
   * @param name
   *          The name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setServerName(
    String name) throws
    ConfigException;

  /**
   * Return the name of the server.
   *
   * @return The name.
   */
  public String getServerName();

  /**
   * Return the current connector definitions.
   *
   * @return The list.
   */
  public List<ConnectorConfig> getConnectors();

  /**
   * Return the specified connector definition.
   *
   * @param name
   *          The connector name.
   * @return The connector definition or null if not found.
   */
  public ConnectorConfig getConnector(
    String name);

  /**
   * Add a connector definition.
   *
   * @param name
   *          The connector name.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ConnectorConfig addConnector(
    String name) throws
    ConfigException;

  /**
   * Return the list of current publisher definitions.
   *
   * @return The list.
   */
  public List<PublisherConfig> getPublishers();

  /**
   * Return the specified publisher definition.
   *
   * @param name
   *          The publisher name.
   * @return The publisher definition or null if not found.
   */
  public PublisherConfig getPublisher(
    String name);

  /**
   * Add a publisher definition.
   *
   * @param name
   *          The publisher name.
   * @param className
   *          The publisher class name.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public PublisherConfig addPublisher(
    String name,
    String className) throws
    ConfigException;

  /**
   * Return the list of current Web server definitions.
   *
   * @return The list.
   */
  public List<WebServerConfig> getWebServers();

  /**
   * Return the specified Web server definition.
   *
   * @param name
   *          The Web server name.
   * @return The Web server definition or null if not found.
   */
  public WebServerConfig getWebServer(
    String name);

  /**
   * Add a Web server definition.
   *
   * @param name
   *          The Web server name.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public WebServerConfig addWebServer(
    String name) throws
    ConfigException;

  /**
   * Return the security configuration.
   *
   * @return Security configuration.
   */
  public SecurityConfig getSecurity();

  /**
   * Return the Who-Is configuration.
   *
   * @return Who-Is configuration.
   */
  public WhoIsConfig getWhois();

  /**
   * Return the auto-deployment configuration.
   *
   * @return Auto-deployment configuration.
   */
  public AutoDeploymentConfig getAutoDeployment();

  /**
   * Return the Geo-IP configuration.
   *
   * @return Geo-IP configuration.
   */
  public GeoIpConfig getGeoIp();

  /**
   * Return the user-libraries configuration.
   *
   * @return User-libraries configuration.
   */
  public UserLibrariesConfig getUserLibraries();

  /**
   * Return the hooks configuration.
   *
   * @return Hooks configuration.
   */
  public HooksConfig getHooks();

  /**
   * Return the management server configuration.
   *
   * @return Management server configuration.
   */
  public ManagementConfig getManagement();

  /**
   * Return the MIME type configuration.
   *
   * @return MIME type configuration.
   */
  public MimesConfig getMimes();

  /**
   * Return the statistics configuration.
   *
   * @return Statistics configuration.
   */
  public StatisticsConfig getStatistics();
}
