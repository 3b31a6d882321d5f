package com.dortaria.diffusion.api.config;

/**
 * Timeout configuration interface.
 *
 */
public interface TimeoutsConfig extends Config {

  /**
   * Return the owner root configuration reference.
   *
   * @return Root configuration.
   */
  public RootConfig getRoot();

  /**
   * Set the writer timeout (in seconds) for stalled clients.
   *
   * @param timeout
   *          The timeout.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setWriteTimeout(
    long timeout) throws
    ConfigException;

  /**
   * Return the writer timeout (in seconds) for stalled clients.
   *
   * @return The timeout.
   */
  public long getWriteTimeout();

  /**
   * Set the connection timeout (in milliseconds).
   *
   * @param timeout
   *          The timeout.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setConnectionTimeout(
    long timeout) throws
    ConfigException;

  /**
   * Return the connection timeout (in milliseconds).
   *
   * @return The timeout.
   */
  public long getConnectionTimeout();
}
