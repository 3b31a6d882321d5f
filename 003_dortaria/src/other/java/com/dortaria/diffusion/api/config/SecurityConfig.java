package com.dortaria.diffusion.api.config;

/**
 * Security configuration interface.
 *
 */
public interface SecurityConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

  /**
   * Set the authorisation handler class.
   *
   * @param className
   *          The authorisation handler class name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setAuthorisationHandlerClass(
    String className) throws
    ConfigException;

  /**
   * Return the authorisation handler class.
   *
   * @return The class name.
   */
  public String getAuthorisationHandlerClass();
}
