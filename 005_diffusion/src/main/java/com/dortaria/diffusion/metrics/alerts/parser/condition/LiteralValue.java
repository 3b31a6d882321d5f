package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

import net.jcip.annotations.Immutable;

/**
 * An operand with a fixed value, which may be null.
 *
 * @param <T> the type of the value
 */
@Immutable
public final class LiteralValue<T> implements Operand<T> {
  private final T value;

  /**
   * Constructor.
   *
   * @param value the value
   */
  public LiteralValue(T value) {
    this.value = value;
  }

  @Override
  public T get(Metrics.MetricSample sample) {
    return value;
  }

  @Override
  public String toString() {
    return "Literal " + value;
  }
}
