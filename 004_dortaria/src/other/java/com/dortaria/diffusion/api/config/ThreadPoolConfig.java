package com.dortaria.diffusion.api.config;

/**
 * Configuration for thread pools.
 */
public interface ThreadPoolConfig
  extends Config {

  /**
   * Returns the name associated with this thread pool.
   * 
   * @return The name of this thread pool.
   */
  public String getName();

  /**
   * Sets the core number of threads in the pool.
   * 
   * @param coreSize Number of threads.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getCoreSize()
   */
  public void setCoreSize(int coreSize)
      throws ConfigException;

  /**
   * Returns the core number of threads in the pool.
   * 
   * @return The core number of threads in the pool.
   * 
   * @see #setCoreSize(int)
   */
  public int getCoreSize();

  /**
   * Sets the maximum number of threads in the pool.
   * 
   * @param maximumSize Maximum number of threads.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getMaximumSize()
   */
  public void setMaximumSize(int maximumSize)
      throws ConfigException;

  /**
   * Returns the maximum number of threads in the pool.
   * 
   * @return The maximum number of threads in the pool.
   * 
   * @see #setMaximumSize(int)
   */
  public int getMaximumSize();

  /**
   * Sets the size of the work queue.
   * 
   * @param queueSize
   *          Maximum number of queued runnables pending execution by this pool.
   * 
   * @throws ConfigRestrictedException
   *           When the <code>restricted</code> flag of the configuration is
   *           already set.
   * @see #getQueueSize()
   */
  public void setQueueSize(int queueSize)
      throws ConfigException;

  /**
   * Returns the size of the work queue.
   * 
   * @return Size of the work queue.
   * 
   * @see #setQueueSize(int)
   */
  public int getQueueSize();

  /**
   * Sets the keep alive time in seconds.
   * 
   * @param keepAlive Time to keep idle threads in seconds.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getKeepAlive()
   */
  public void setKeepAlive(long keepAlive)
      throws ConfigException;

  /**
   * Returns the keep alive time in seconds.
   * 
   * @return The keep alive time in seconds.
   * 
   * @see #setKeepAlive(long)
   */
  public long getKeepAlive();

  /**
   * Sets the priority level of the threads in this pool.
   * 
   * @param priority Priority level (typically in the range 1..10).
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getPriority()
   */
  @Deprecated
  public void setPriority(int priority)
      throws ConfigException;

  /**
   * Returns the priority level of the threads in this pool.
   * 
   * @return The priority level of the threads in this pool.
   * 
   * @see #setPriority(int)
   */
  @Deprecated
  public int getPriority();

  /**
   * Sets the thread pool listener.
   * 
   * @param listenerClassName
   *          Class name of the listener implementation
   * @param upper
   *          Queue upper threshold, as a percentage
   * @param lower
   *          Queue lower threshold, as a percentage
   * @throws ConfigRestrictedException
   *           When the {@code restricted} flag of the configuration is already
   *           set.
   * @see #getThreadPoolListener()
   */
  @Deprecated
  public ThreadPoolListenerConfig setThreadPoolListener(String listenerClassName,
                                                        int upper,
                                                        int lower)
      throws ConfigException;

  /**
   * Return the configured thread pool listener object.
   * 
   * @return The configured thread pool listener object
   * @see #setThreadPoolListener(String, int, int)
   */
  @Deprecated
  public ThreadPoolListenerConfig getThreadPoolListener();

  /**
   * Remove the thread pool listener.
   *
   * @return The removed listener.
   *
   * @throws ConfigRestrictedException When the <code>restricted</code> flag
   *                                  of the configuration is already set.
   */
  @Deprecated
  public ThreadPoolListenerConfig removeThreadPoolListener()
      throws ConfigException;

  /**
   * Sets the rejection handler class name.
   * 
   * @param rejectionHandlerClassName
   *          The rejection handler class name.
   * @throws ConfigRestrictedException
   *           When the <code>restricted</code> flag of the configuration is
   *           already set.
   * @see #getRejectionHandlerClass()
   */
  public void setRejectionHandlerClass(String rejectionHandlerClassName)
      throws ConfigException;

  /**
   * Returns the rejection handler class name.
   * 
   * @return The rejection handler class name.
   * @see #setRejectionHandlerClass(String)
   */
  public String getRejectionHandlerClass();

}
