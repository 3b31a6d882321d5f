package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Responsible for managing usage recording, collection and reporting services for a usage
 * collector.
 */
public interface UsageCollectorManager extends UsageManager {

  /**
   * Save a usage snapshot from a provider to be collected.
   *
   * <p>Saving allows the persistence implementation to attached suitable metadata, for example, the
   * authenticated principal provided by the transport implementation.
   *
   * @param usageSnapshot Snapshot to save
   * @return Promise of save completion.
   */
  CompletableFuture<Void> saveCollectedUsageSnapshot(UsageSnapshot usageSnapshot);
}
