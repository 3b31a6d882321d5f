package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

import net.jcip.annotations.Immutable;

/**
 * A condition that a sample matches if it does not match the child
 * condition.
 *
 */
@Immutable
public final class Not implements MetricCondition {
  private final MetricCondition condition;

  /**
   * Constructor.
   *
   * @param condition the child condition
   */
  public Not(MetricCondition condition) {
    this.condition = condition;
  }

  @Override
  public boolean matches(Metrics.MetricSample sample) {
    return !condition.matches(sample);
  }

  @Override
  public String toString() {
    return "Not[" + condition + "]";
  }
}
