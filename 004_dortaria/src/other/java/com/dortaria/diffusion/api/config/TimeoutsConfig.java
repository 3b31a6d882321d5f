package com.dortaria.diffusion.api.config;

/**
 * Configuration for timeouts.
 */
public interface TimeoutsConfig
  extends Config {

  /**
   * Sets the timeout, in milliseconds, when blocking a network connection for 
   * writing of outbound messages.
   * 
   * @param timeout
   *          Delay before raising a send timeout event per actively sending
   *          connection.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getWriteTimeout()
   */
  public void setWriteTimeout(long timeout)
      throws ConfigException;

  /**
   * Retrieves the write timeout.
   * 
   * @return The timeout in milliseconds before raising a send timeout event.
   * 
   * @see #setWriteTimeout(long)
   */
  public long getWriteTimeout();

  /**
   * Sets the timeout, in milliseconds, when waiting for a connection request to
   * establish a connection.
   *
   * @param timeout
   * The connection timeout in milliseconds.
   *
   * @throws ConfigRestrictedException When the <code>restricted</code> flag
   * of the configuration is already set.
   * @see #getConnectionTimeout()
   */
  public void setConnectionTimeout(long timeout)
      throws ConfigException;

  /**
   * Retrieves the timeout, in milliseconds, when waiting for a connection request to
   * establish a connection.
   *
   * @return The connection timeout in milliseconds.
   *
   * @see #setConnectionTimeout(long)
   */
  public long getConnectionTimeout();
}
