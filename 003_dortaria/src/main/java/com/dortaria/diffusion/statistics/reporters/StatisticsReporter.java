package com.dortaria.diffusion.statistics.reporters;

import com.dortaria.diffusion.api.config.ReporterConfig;

/**
 * Statistics Reporters are responsible for taking the statics information and
 * push it somewhere.
 *
 * @param <T> definition of the type of context passed to the reporter when it
 *            is started and stopped
 */
public interface StatisticsReporter<T> {
  /**
   * Returns the name of the reporter.
   *
   * @return The name of the reporter
   */
  String getName();

  /**
   * Starts the reporter.
   *
   * @param context used by the reporter
   */
  void start(T context);

  /**
   * Stops the reporter.
   *
   * @param context used by the reporter
   */
  void stop(T context);

  /**
   * Sets the config object of the reporter.
   *
   * @param config of the reporter
   */
  void setConfig(ReporterConfig config);
}
