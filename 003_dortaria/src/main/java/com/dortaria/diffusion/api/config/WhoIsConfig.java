package com.dortaria.diffusion.api.config;

/**
 * Who-Is configuration interface.
 *
 */
public interface WhoIsConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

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
   * Set the provider.
   *
   * @param name
   *          The provider name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setProvider(
    String name) throws
    ConfigException;

  /**
   * Return the provider name.
   *
   * @return The provider name.
   */
  public String getProvider();

  /**
   * Set the worker threads.
   *
   * @param count
   *          The worker thread count.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setThreads(
    int count) throws
    ConfigException;

  /**
   * Return the worker threads.
   *
   * @return The worker thread count.
   */
  public int getThreads();

  /**
   * Set the host.
   *
   * @param host
   *          The host address.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setHost(
    String host) throws
    ConfigException;

  /**
   * Return the remote host.
   *
   * @return The host address.
   */
  public String getHost();

  /**
   * Set the port.
   *
   * @param port
   *          The port number.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setPort(
    int port) throws
    ConfigException;

  /**
   * Return the remote port.
   *
   * @return The port number.
   */
  public int getPort();

  /**
   * Set the cache maximum size.
   *
   * @param size
   *          The maximum size in records.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCacheMaximumSize(
    int size) throws
    ConfigException;

  /**
   * Return the cache maximum size.
   *
   * @return The maximum size in records.
   */
  public int getCacheMaximumSize();

  /**
   * Set the cache retention time in milliseconds.
   *
   * @param time
   *          The time in milliseconds.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCacheRetentionTime(
    long time) throws
    ConfigException;

  /**
   * Return the cache retention time in milliseconds.
   *
   * @return The time in milliseconds.
   */
  public long getCacheRetentionTime();

  /**
   * Set the cache tidy interval in milliseconds.
   *
   * @param time
   *          The time in milliseconds.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCacheTidyInterval(
    long time) throws
    ConfigException;

  /**
   * Return the cache tidy interval in milliseconds.
   *
   * @return The time in milliseconds.
   */
  public long getCacheTidyInterval();
}
