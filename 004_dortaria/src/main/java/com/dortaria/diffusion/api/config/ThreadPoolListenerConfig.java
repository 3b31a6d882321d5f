package com.dortaria.diffusion.api.config;

/**
 * Thread Pool listener configuration.
 */
@Deprecated
public interface ThreadPoolListenerConfig
  extends Config {

  /**
   * Gets the class name of the listener that receives events raised by the
   * thread pool.
   * 
   * @return The thread pool listener class name
   */
  public String getClassName();

  /**
   * Gets the queue upper threshold, as a percentage
   * 
   * @return The queue upper threshold, as a percentage
   */
  public int getQueueUpperThreshold();

  /**
   * Gets the queue lower threshold, as a percentage
   * 
   * @return The queue lower threshold, as a percentage
   */
  public int getQueueLowerThreshold();
}
