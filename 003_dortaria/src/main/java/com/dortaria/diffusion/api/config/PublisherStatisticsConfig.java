package com.dortaria.diffusion.api.config;

/**
 * Publisher statistics configuration interface.
 *
 */
public interface PublisherStatisticsConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Statistics configuration.
   */
  public StatisticsConfig getStatistics();

  /**
   * Return the enabled flag.
   *
   * @return The flag.
   */
  public boolean isEnabled();

  /**
   * Set the enabled flag.
   *
   * @param enable
   *          The enable flag.
   */
  public void setEnabled(
    boolean enable);

  /**
   * Return the instance monitoring enabled flag.
   *
   * @return The flag.
   */
  public boolean isInstanceMonitoringEnabled();

  /**
   * Set the instance monitoring enabled flag.
   *
   * @param enable
   *          The enable flag.
   */
  public void setInstanceMonitoringEnabled(
    boolean enable);
}
