/*
 * Builds a new map from each label name of a sample to its label value each time it is evaluated,
 * pairing the two lists by index.
 */
package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Accesses a {@link Map} of all of the dimensions in a sample.
 *
 */
@Immutable
public final class DimensionsOperand implements Operand<Map<String, String>> {

  @Override
  public Map<String, String> get(Metrics.MetricSample sample) {
    int sz = sample.getLabelNames().size();
    Map<String, String> dimensions = new HashMap<>(sz);
    for (int i = 0; i < sz; ++i) {
      // Label values are read at the same index as names, so the values list needs at least as
      // many entries; a repeated name keeps the value at the higher index.
      dimensions.put(sample.getLabelNames().get(i), sample.getLabelValues().get(i));
    }
    return dimensions;
  }

  @Override
  public String toString() {
    return "Sample dimensions";
  }

}
