package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Accesses the value of a dimension of a sample, or null if the sample has
 * no such dimension.
 *
 */
@Immutable
public final class DimensionValue implements Operand<String> {
  private final String dimension;

  /**
   * Constructor.
   *
   * @param dimension the name of the dimension
   */
  public DimensionValue(String dimension) {
    this.dimension = dimension;
  }

  @Override
  public String get(Metrics.MetricSample sample) {
    final List<String> names = sample.getLabelNames();
    final int i = names.indexOf(dimension);
    return i < 0 ? null : sample.getLabelValues().get(i);
  }

  @Override
  public String toString() {
    return "Dimension " + dimension;
  }
}
