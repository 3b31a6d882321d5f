package com.dortaria.diffusion.api.config;

/**
 * Named queue definition configuration interface. Used to configure queues.
 *
 */
public interface QueueConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Named queues configuration.
   */
  public QueuesConfig getQueues();

  /**
   * Return the name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Set the maximum queue depth.
   *
   * @param depth
   *          The number of messages.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setMaximumDepth(
    int depth) throws
    ConfigException;

  /**
   * Return the maximum queue depth.
   *
   * @return The number of messages.
   */
  public int getMaximumDepth();

  /**
   * Set the conflating flag.
   *
   * @param conflates
   *          The conflating flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setConflates(
    boolean conflates) throws
    ConfigException;

  /**
   * Return the conflates flag.
   *
   * @return The conflates flag.
   */
  public boolean conflates();

  /**
   * Set the upper queue threshold.
   *
   * @param threshold
   *          The number of messages.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setUpperThreshold(
    int threshold) throws
    ConfigException;

  /**
   * Return the upper queue threshold.
   *
   * @return The number of messages.
   */
  public int getUpperThreshold();

  /**
   * Set the lower queue threshold.
   *
   * @param threshold
   *          The number of messages.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setLowerThreshold(
    int threshold) throws
    ConfigException;

  /**
   * Return the lower queue threshold.
   *
   * @return The number of messages.
   */
  public int getLowerThreshold();

  /**
   * Set the automatic fragmenting of messages flag.
   *
   * @param fragment
   *          If true messages will be fragmented if necessary.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setAutoFragments(
    boolean fragment) throws
    ConfigException;

  /**
   * Return the automatic fragmenting of messages flag. If true messages will be
   * fragmented if necessary.
   *
   * @return If true messages will be fragmented if necessary.
   */
  public boolean autoFragments();
}
