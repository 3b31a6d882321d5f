package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Management configuration interface.
 *
 */
public interface ManagementConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

  /**
   * Set the host.
   *
   * @param host
   *          The host.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setHost(
    String host) throws
    ConfigException;

  /**
   * Return the host.
   *
   * @return The host.
   */
  public String getHost();

  /**
   * Set the registry port.
   *
   * @param port
   *          The port.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setRegistryPort(
    int port) throws
    ConfigException;

  /**
   * Return the registry port.
   *
   * @return The port.
   */
  public int getRegistryPort();

  /**
   * Set the connection port.
   *
   * @param port
   *          The port.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setConnectionPort(
    int port) throws
    ConfigException;

  /**
   * Return the connection class port.
   *
   * @return The port.
   */
  public int getConnectionPort();

  /**
   * Set registering topics.
   *
   * @param register
   *          Register topics when starting.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setRegisterTopics(
    boolean register) throws
    ConfigException;

  /**
   * Return whether topics will be registered.
   *
   * @return True if registering.
   */
  public boolean isRegisteringTopics();

  /**
   * Set the enabled flag.
   *
   * @param enable
   *          The enable flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setEnabled(
    boolean enable) throws
    ConfigException;

  /**
   * Return the enabled flag.
   *
   * @return The flag.
   */
  public boolean isEnabled();

  /**
   * Return the list of management users.
   *
   * @return The list.
   */
  public List<ManagementUserConfig> getUsers();

  /**
   * Return the specified management user.
   *
   * @param name
   *          The user name.
   * @return The management user or null if not found.
   */
  public ManagementUserConfig getUser(
    String name);

  /**
   * Add a management user.
   *
   * @param name
   *          The user name.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ManagementUserConfig addUser(
    String name) throws
    ConfigException;
}
