package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Defines common API for collectors.
 *
 * @param <T> The metric collector type.
 * @param <U> The result of {@link #put}.
 */
public interface MetricCollectorServices<T extends Metrics.MetricCollector, U> {
  /**
   * Get the current collector list.
   *
   * @return The list of all collectors.
   */
  List<T> getCollectors();

  /**
   * Adds the collector.
   *
   * @param originator The originator.
   * @param collector The collector to add.
   *
   * @return The result of the put.
   */
  CompletableFuture<U> put(
      final SessionDescription originator,
      final T collector);

  /**
   * Removes the collector.
   *
   * @param originator The originator.
   * @param collectorName The collector to remove.
   *
   * @return The result of the remove.
   */
  CompletableFuture<Void> remove(
      final SessionDescription originator,
      final String collectorName);
}
