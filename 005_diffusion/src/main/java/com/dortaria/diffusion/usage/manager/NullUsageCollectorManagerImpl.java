/*
 * A do-nothing UsageCollectorManager: start-up and shutdown have no effect, and every collected
 * snapshot is reported as saved without being stored.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Null implementation of {@link UsageCollectorManager}
 */
@Immutable
public final class NullUsageCollectorManagerImpl implements UsageCollectorManager {

  /**
   * {@inheritDoc}
   */
  @Override
  public void startUp() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void shutdown() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CompletableFuture<Void> saveCollectedUsageSnapshot(final UsageSnapshot usageSnapshot) {
    // The snapshot argument is ignored, and an already-completed future lets callers carry on at
    // once.
    return CompletableFuture.<Void>completedFuture(null);
  }
}
