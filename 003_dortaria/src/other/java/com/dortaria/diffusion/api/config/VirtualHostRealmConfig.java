package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Virtual host realm configuration.
 *
 */
public interface VirtualHostRealmConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Virtual host configurationI.
   */
  public VirtualHostConfig getVirtualHost();

  /**
   * Return the name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Return the real path.
   *
   * @return The real path.
   */
  public String getPath();

  /**
   * Return the list of virtual host realm users.
   * 
   * @return The list of users.
   */
  public List<VirtualHostRealmUserConfig> getUsers();

  /**
   * Return the specified virtual host realm user.
   * 
   * @param name
   *          The user name.
   * @return The virtual host realm user or null if not found.
   */
  public VirtualHostRealmUserConfig getUser(
    String name);

  /**
   * Add a virtual host realm user.
   * 
   * @param name
   *          The name.
   * @param password
   *          The password.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public VirtualHostRealmUserConfig addUser(
    String name,
    String password) throws
    ConfigException;

  /**
   * Remove the specified virtual host realm user.
   * 
   * @param name
   *          The user name.
   * @return The configuration object associated with this user.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public VirtualHostRealmUserConfig removeUser(
    String name) throws
    ConfigException;

}
