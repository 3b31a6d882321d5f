package com.dortaria.diffusion.api.config;

/**
 * Connector reconnection configuration interface.
 *
 */
public interface ReconnectConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Connector configuration.
   */
  public ConnectorConfig getConnector();

  /**
   * Set the keep alive interval.
   *
   * @param keepAlive
   *          The timeout in milliseconds.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setKeepAlive(
    long keepAlive) throws
    ConfigException;

  /**
   * Return the keep alive timeout.
   *
   * @return The timeout in milliseconds.
   */
  public long getKeepAlive();

  /**
   * Set the maximum queue depth. If this limit is reached the client will
   * disconnect.
   *
   * @param depth
   *          The count of messages to queue.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setMaximumQueueDepth(
    int depth) throws
    ConfigException;

  /**
   * Return the maximum queue depth. If this limit is reached the client will
   * disconnect.
   *
   * @return The count of messages to queue.
   */
  public int getMaximumQueueDepth();
}
