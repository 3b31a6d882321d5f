/*
 * Adds collection of snapshots from other instances to the shared usage manager lifecycle. This
 * server's own start-up, periodic and shutdown snapshots go through the inherited service.
 * Incoming snapshots are converted by a collected-snapshot creator and stored by a separate
 * collected-snapshot service. Collection is accepted only while the manager is running.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.usage.config.UsagePeriodicConfig;
import com.dortaria.diffusion.usage.service.CollectedUsageSnapshotService;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshotCreator;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * Concrete {@link UsageCollectorManager}.
 */
@ThreadSafe
/* package */ final class UsageCollectorManagerImpl extends AbstractUsageManager
    implements UsageCollectorManager {

  /**
   * Built by the provider adapter with this instance's identifier, start time, licence and server
   * name, and applied to every incoming snapshot before it is saved.
   */
  private final CollectedUsageSnapshotCreator collectedUsageSnapshotCreator;
  private final CollectedUsageSnapshotService collectedUsageSnapshotService;

  /**
   * Constructor.
   *
   * @param scheduledExecutorService For usage scheduled snapshots
   * @param usageSnapshotCreator For usage snapshot creation
   * @param usageSnapshotService For usage snapshot persistence
   * @param collectedUsageSnapshotCreator For collected usage snapshot creation
   * @param collectedUsageSnapshotService For collected usage snapshot persistence
   * @param usagePeriodicConfig For use by this class
   */
  /* package */ UsageCollectorManagerImpl(
      final ScheduledExecutorService scheduledExecutorService,
      final UsageSnapshotCreator usageSnapshotCreator,
      final UsageSnapshotService usageSnapshotService,
      final CollectedUsageSnapshotCreator collectedUsageSnapshotCreator,
      final CollectedUsageSnapshotService collectedUsageSnapshotService,
      final UsagePeriodicConfig usagePeriodicConfig) {
    super(scheduledExecutorService, usageSnapshotCreator, usageSnapshotService, usagePeriodicConfig);
    this.collectedUsageSnapshotCreator = Objects.requireNonNull(collectedUsageSnapshotCreator);
    this.collectedUsageSnapshotService = Objects.requireNonNull(collectedUsageSnapshotService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized CompletableFuture<Void> saveCollectedUsageSnapshot(
      final UsageSnapshot usageSnapshot) {
    // The method holds the lock on this, the same lock that startUp and shutdown take around the
    // periodic future; isRunning itself reads the atomic flags.
    if (isRunning()) {
      return
          collectedUsageSnapshotService.saveCollectedUsageSnapshot(
              collectedUsageSnapshotCreator.apply(usageSnapshot));
    }
    // Before startUp, and from the moment shutdown sets its flag, callers get an already-failed
    // future carrying SessionClosedException rather than a thrown exception.
    return CompletableFutures.failedFuture(new SessionClosedException("Usage collector closed"));
  }
}
