/*
 * Operand that returns the sample's numeric value unchanged; toString gives the fixed label used
 * when this operand is described.
 */
package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

import net.jcip.annotations.Immutable;

/**
 * Accesses the {@link Metrics.MetricSample#getValue() value} of a sample.
 *
 */
@Immutable
public final class MetricValue implements Operand<Double> {

  @Override
  public Double get(Metrics.MetricSample sample) {
    return sample.getValue();
  }

  @Override
  public String toString() {
    return "Metric Value";
  }

}
