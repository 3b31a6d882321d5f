package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.replication.ReplicableServices;
import org.picocontainer.Startable;

/**
 * Interface that provides an implementation of a collection of metric
 * collectors of a particular type.
 *
 * @param <T> The metric collector type.
 * @param <U> The selector type.
 * @param <V> The second type of the parse result.
 * @param <W> The result type of put.
 */
public interface MetricCollectorMatcher<T extends Metrics.MetricCollector, U, V, W>
    extends MetricCollectorServices<T, W>, Startable, ReplicableServices {
  /**
   * Parse a metric collector.
   *
   * @param metricCollector The collector
   *
   * @return The parse result.
   */
  ParseResult<U, V> parse(T metricCollector);

  /**
   * Sets a metric collector reference in this matcher, but without sending it
   * to other matcher instances in the cluster.
   *
   * @param collector the metric collector
   * @param result the parsed collector result
   */
  void putLocal(T collector, U result);
}
