package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

/**
 * A condition for a Diffusion based metric.
 *
 */
public interface MetricCondition {

  /**
   * Whether this metric sample matches this condition.
   *
   * @param sample the sample
   * @return <code>true</code> if, and only if, this sample matches this condition
   */
  boolean matches(Metrics.MetricSample sample);
}
