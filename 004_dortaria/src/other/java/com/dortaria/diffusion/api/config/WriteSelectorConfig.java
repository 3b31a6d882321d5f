package com.dortaria.diffusion.api.config;

/**
 * Configuration for write selectors.
 */
@Deprecated
public interface WriteSelectorConfig
  extends Config {

  /**
   * Sets the priority level of the write selector threads.
   * 
   * @param priority Priority level (typically in the range 1..10).
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getThreadPriority()
   */
  public void setThreadPriority(int priority)
      throws ConfigException;

  /**
   * Returns the priority level of the write selector threads.
   * 
   * @return The priority level of the write selector threads.
   * 
   * @see #setThreadPriority(int)
   */
  public int getThreadPriority();

  /**
   * Sets the number of threads in the write selector.
   * 
   * @param size Number of threads.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getSize()
   */
  public void setSize(int size)
      throws ConfigException;

  /**
   * Returns the number of threads in the write selector.
   * 
   * @return The number of write selector threads.
   * 
   * @see #setSize(int)
   */
  public int getSize();

  /**
   * Sets the time in milliseconds before writes are retried on connections 
   * with no network activity.
   * 
   * @param timeout Time between write retries in milliseconds.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getTimeout()
   */
  @Deprecated
  public void setTimeout(long timeout)
      throws ConfigException;

  /**
   * Returns the time in milliseconds before writes are retried on connections 
   * with no network activity.
   * 
   * @return Time between write retries in milliseconds
   * 
   * @see #setTimeout(long)
   */
  @Deprecated
  public long getTimeout();

  /**
   * Sets the balancing strategy used across write threads.
   * 
   * @param loadBalancer The load balancing strategy for allocating sessions to
   *    write threads.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getLoadBalancer()
   */
  public void setLoadBalancer(MultiplexerConfig.LoadBalancer loadBalancer)
      throws ConfigException;

  /**
   * Returns the balancing strategy used across write threads.
   * 
   * @return The load balancing strategy for allocating sessions to write threads.
   * 
   * @see #setLoadBalancer(MultiplexerConfig.LoadBalancer)
   */
  public MultiplexerConfig.LoadBalancer getLoadBalancer();

  /**
   * Sets the size of the event queue.
   * 
   * @param queueSize Maximum number of queued events pending execution by this pool.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getQueueSize()
   */
  public void setQueueSize(int queueSize)
      throws ConfigException;

  /**
   * Returns the size of the event queue.
   * 
   * @return Size of the event queue.
   * 
   * @see #setQueueSize(int)
   */
  public int getQueueSize();
}
