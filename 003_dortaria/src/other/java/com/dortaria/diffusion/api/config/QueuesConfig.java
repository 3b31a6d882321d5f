package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Named queue definitions configuration interface.
 *
 */
public interface QueuesConfig extends Config {

  /**
   * Return the owner root configuration reference.
   *
   * @return Root configuration.
   */
  public RootConfig getRoot();

  /**
   * Set the default queue definition.
   *
   * @param definition
   *          The fully qualified queue name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setDefaultQueue(
    String definition) throws
    ConfigException;

  /**
   * Return the default queue definition.
   *
   * @return The fully qualified queue name.
   */
  public String getDefaultQueue();

  /**
   * Return the list of current named queue definitions.
   *
   * @return The list.
   */
  public List<QueueConfig> getQueues();

  /**
   * Return the specified named queue definition.
   *
   * @param name
   *          The name of the named queue definition.
   * @return The named queue definition or null if not found.
   */
  public QueueConfig getQueue(
    String name);

  /**
   * Add a named queue definition.
   *
   * @param name
   *          The name of the named queue definition.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public QueueConfig addQueue(
    String name) throws
    ConfigException;
}
