package com.dortaria.diffusion.api.config;

/**
 * Virtual host cache configuration.
 *
 */
public interface VirtualHostCacheConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Virtual host configurationI.
   */
  public VirtualHostConfig getVirtualHost();

  /**
   * Set the file size limit (in bytes).
   *
   * @param limit
   *          The limit in bytes.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setFileSizeLimit(
    int limit) throws
    ConfigException;

  /**
   * Return the file size limit (in bytes).
   *
   * @return The limit in bytes.
   */
  public int getFileSizeLimit();

  /**
   * Set the cache size limit (in bytes).
   *
   * @param limit
   *          The limit in bytes.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCacheSizeLimit(
    int limit) throws
    ConfigException;

  /**
   * Return the cache size limit (in bytes).
   *
   * @return The limit in bytes.
   */
  public int getCacheSizeLimit();

  /**
   * Set the file life time (in milliseconds).
   *
   * @param lifeTime
   *          The life time in milliseconds.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setFileLifeTime(
    long lifeTime) throws
    ConfigException;

  /**
   * Return the file life time (in milliseconds).
   *
   * @return The life time in milliseconds.
   */
  public long getFileLifeTime();

  /**
   * Set the debug flag.
   *
   * @param debug
   *          The debug flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setDebug(
    boolean debug) throws
    ConfigException;

  /**
   * Return the debug flag.
   *
   * @return The debug flag.
   */
  public boolean isDebug();

}
