package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

/**
 * An operand in a metric condition expression.
 *
 * @param <T> the type that this operand resolves to
 */
public interface Operand<T> {

  /**
   * Retrieves the value of this operand, using the sample to pull data from.
   *
   * @param sample the sample we retrieve from
   * @return the resolved value of this operand
   */
  T get(Metrics.MetricSample sample);

}
