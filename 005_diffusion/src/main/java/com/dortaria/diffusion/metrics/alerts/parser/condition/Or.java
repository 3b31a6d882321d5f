package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A condition that a sample matches if it matches any of the child
 * conditions.
 *
 */
@Immutable
public final class Or implements MetricCondition {
  private final List<MetricCondition> conditions;

  /**
   * Constructor.
   *
   * @param conditions the child conditions
   */
  public Or(List<MetricCondition> conditions) {
    this.conditions = new ArrayList<>(conditions);
  }

  @Override
  public boolean matches(Metrics.MetricSample sample) {
    for (MetricCondition condition : conditions) {
      if (condition.matches(sample)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "Or" + conditions;
  }
}
