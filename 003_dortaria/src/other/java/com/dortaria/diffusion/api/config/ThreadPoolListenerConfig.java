package com.dortaria.diffusion.api.config;

/**
 * Thread pool listener configuration.
 *
 */
public interface ThreadPoolListenerConfig extends Config {
  /**
   * Return the owner configuration reference.
   *
   * @return The threads configuration.
   */
  public ThreadPoolConfig getThreadPool();

  /**
   * Return the listener class name.
   * 
   * @return The class name.
   */
  public String getClassName();

  /**
   * Return the queue upper threshold.
   * 
   * @return The queue upper threshold.
   */
  public int getQueueUpperThreshold();

  /**
   * Return the queue lower threshold.
   * 
   * @return The lower threshold.
   */
  public int getQueueLowerThreshold();
}
