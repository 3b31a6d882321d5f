package com.dortaria.diffusion.api.config;

/**
 * Thread pool configuration interface.
 *
 */
public interface ThreadPoolConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return The threads configuration.
   */
  public ThreadsConfig getThreads();

  /**
   * Return the pool name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Set the pool core size.
   *
   * @param size
   *          The core size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCoreSize(
    int size) throws
    ConfigException;

  /**
   * Return the pool core size.
   *
   * @return The core size.
   */
  public int getCoreSize();

  /**
   * Set the pool maximum size. This can be expanded to if the number of pooled
   * threads reaches a certain threshold.
   *
   * @param size
   *          The maximum size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setMaximumSize(
    int size) throws
    ConfigException;

  /**
   * Return the pool maximum size. This can be expanded to if the number of
   * pooled threads reaches a certain threshold.
   *
   * @return The maximum size.
   */
  public int getMaximumSize();

  /**
   * Set the queue size.
   *
   * @param size
   *          The queue size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setQueueSize(
    int size) throws
    ConfigException;

  /**
   * Return the queue size.
   *
   * @return The queue size.
   */
  public int getQueueSize();

  /**
   * Set the keep alive timeout for inactive threads.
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
   * Return the keep alive timeout for inactive threads.
   *
   * @return The timeout in milliseconds.
   */
  public long getKeepAlive();

  /**
   * Set the pool priority.
   *
   * @param priority
   *          The priority.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setPriority(
    int priority) throws
    ConfigException;

  /**
   * Return the pool priority.
   *
   * @return The priority.
   */
  public int getPriority();

  /**
   * Set the thread pool listener.
   * 
   * @param className
   *          The listener class name.
   * @param queueUpperThreshold
   *          The queue upper threshold.
   * @param queueLowerThreshold
   *          The queue lower threshold.
   * @return The listener configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ThreadPoolListenerConfig setThreadPoolListener(
    String className,
    int queueUpperThreshold,
    int queueLowerThreshold) throws
    ConfigException;

  /**
   * Return the thread pool listener, or null.
   * 
   * @return The listener configuration object.
   */
  public ThreadPoolListenerConfig getThreadPoolListener();

  /**
   * Remove the thread pool listener.
   * 
   * @return The previous listener configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ThreadPoolListenerConfig removeThreadPoolListener() throws
      ConfigException;

  /**
   * Set the rejection handler class.
   * 
   * @param className
   *          The class name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setRejectionHandlerClass(
    String className) throws
    ConfigException;

  /**
   * Return the rejection handler class.
   * 
   * @return Class name.
   */
  public String getRejectionHandlerClass();
}
