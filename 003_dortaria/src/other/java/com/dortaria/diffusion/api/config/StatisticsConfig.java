package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Statistics configuration interface.
 *
 */
public interface StatisticsConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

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
   *          TRUE to enable statistics collection.
   */
  public void setEnabled(
    boolean enable);

  /**
   * Return the client statistics configuration.
   * 
   * @return Client statistics configuration.
   */
  public ClientStatisticsConfig getClientStatistics();

  /**
   * Return the publisher statistics configuration.
   * 
   * @return Publisher statistics configuration.
   */
  public PublisherStatisticsConfig getPublisherStatistics();

  /**
   * Return the server statistics configuration.
   * 
   * @return Server statistics configuration.
   */
  public ServerStatisticsConfig getServerStatistics();

  /**
   * Return the topic statistics configuration.
   * 
   * @return Topic statistics configuration.
   */
  public TopicStatisticsConfig getTopicStatistics();

  /**
   * Add a statistics reporter.
   * 
   * @param name
   *          The reporter name.
   * @param type
   *          The reporter type.
   * @return The reporter configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public ReporterConfig addReporter(
    String name,
    ReporterConfig.Type type) throws
    ConfigException;

  /**
   * Return a reporter by name.
   * 
   * @param name
   *          The reporter name.
   * @return The reporter or null if not found.
   */
  public ReporterConfig getReporter(
    String name);

  /**
   * Return all the reporters.
   * 
   * @return The list of reporters.
   */
  public List<ReporterConfig> getReporters();
}
