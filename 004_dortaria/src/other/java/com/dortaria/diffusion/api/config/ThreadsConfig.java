package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration for API thread pools.
 */
public interface ThreadsConfig
  extends Config {

  /**
   * Sets the name of the thread pool to use for inbound message processing.
   * 
   * @param inboundPool
   *          The name of a configured pool.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getInboundPool()
   */
  public void setInboundPool(String inboundPool)
      throws ConfigException;

  /**
   * Returns the name of the thread pool to use for inbound message processing.
   * 
   * @return The name of the thread pool.
   * 
   * @see #setInboundPool(String)
   */
  public String getInboundPool();

  /**
   * Sets the name of the thread pool to use for outbound message processing.
   * 
   * @param outboundPool
   *          The name of a configured pool.
   * @throws ConfigRestrictedException
   *           When the <code>restricted</code> flag of the configuration is
   *           already set.
   * @see #getOutboundPool()
   */
  @Deprecated
  public void setOutboundPool(String outboundPool)
      throws ConfigException;

  /**
   * Returns the name of the thread pool to use for outbound message processing.
   * 
   * @return The name of the thread pool.
   * 
   * @see #setOutboundPool(String)
   */
  @Deprecated
  public String getOutboundPool();

  /**
   * Sets the number of threads for the pool used to run scheduled background
   * processes.
   * 
   * @param backgroundPoolSize
   *          The number of threads to use for this task.
   * @throws ConfigRestrictedException
   *           When the <code>restricted</code> flag of the configuration is
   *           already set.
   * @see #getBackgroundPoolSize()
   */
  public void setBackgroundPoolSize(int backgroundPoolSize)
      throws ConfigException;

  /**
   * Returns the number of background threads used.
   * 
   * @return The number of background threads used.
   * 
   * @see #setBackgroundPoolSize(int)
   */
  public int getBackgroundPoolSize();

  /**
   * Retrieves a list of thread pools in this configuration.
   * 
   * @return The list of pool.
   */
  public List<ThreadPoolConfig> getPools();

  /**
   * Create a new thread pool.
   * 
   * @param name The thread pool name.
   * @return The newly created thread pool.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   */
  public ThreadPoolConfig addPool(String name)
      throws ConfigException;

  /**
   * Return a thread pool.
   * 
   * @param name The thread pool name to lookup.
   * @return The specified thread pool.
   */
  public ThreadPoolConfig getPool(String name);
}
