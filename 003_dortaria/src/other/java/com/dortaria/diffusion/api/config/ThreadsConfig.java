package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Threads configuration interface.
 *
 */
public interface ThreadsConfig extends Config {

  /**
   * Return the owner root configuration reference.
   *
   * @return Root configuration.
   */
  public RootConfig getRoot();

  /**
   * Set the inbound pool.
   *
   * @param pool
   *          The pool name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setInboundPool(
    String pool) throws
    ConfigException;

  /**
   * Return the inbound pool.
   *
   * @return The pool name.
   */
  public String getInboundPool();

  /**
   * Set the outbound pool.
   *
   * @param pool
   *          The pool name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setOutboundPool(
    String pool) throws
    ConfigException;

  /**
   * Return the outbound pool.
   *
   * @return The pool name.
   */
  public String getOutboundPool();

  /**
   * Set the size of background pool. This is used for idle time processing.
   *
   * @param size
   *          The pool size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setBackgroundPoolSize(
    int size) throws
    ConfigException;

  /**
   * Return the size of background pool. This is used for idle time processing.
   *
   * @return The pool size.
   */
  public int getBackgroundPoolSize();

  /**
   * Set the number of writers available. This is used to distribute load across
   * selectors.
   *
   * @param writers
   *          The writer count.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setWriterSelectors(
    int writers) throws
    ConfigException;

  /**
   * Return the number of writers available. This is used to distribute load
   * across selectors.
   *
   * @return The writer count.
   */
  public int getWriterSelectors();

  /**
   * Return the list of current thread pool definitions.
   *
   * @return The list.
   */
  public List<ThreadPoolConfig> getPools();

  /**
   * Add a thread pool definition.
   *
   * @param name
   *          The pool name.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ThreadPoolConfig addPool(
    String name) throws
    ConfigException;

  /**
   * Return the specified thread pool definition.
   *
   * @param name
   *          The pool name.
   * @return The pool definition or null if not found.
   */
  public ThreadPoolConfig getPool(
    String name);

}
