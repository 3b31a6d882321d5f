package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.config.UsagePeriodicConfig;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * Concrete {@link UsageProviderManager}.
 */
@ThreadSafe
/* package */ final class UsageProviderManagerImpl extends AbstractUsageManager
    implements UsageProviderManager {

  /**
   * Constructor
   *
   * @param scheduledExecutorService For usage scheduled snapshots
   * @param usageSnapshotCreator For usage snapshot creation
   * @param usageSnapshotService For usage snapshot persistence
   * @param usagePeriodicConfig For use by this class
   */
  /* package */ UsageProviderManagerImpl(
      final ScheduledExecutorService scheduledExecutorService,
      final UsageSnapshotCreator usageSnapshotCreator,
      final UsageSnapshotService usageSnapshotService,
      final UsagePeriodicConfig usagePeriodicConfig) {
    // This adds nothing to the base class. Start-up, periodic and shutdown snapshots all come from
    // AbstractUsageManager, and this exists as the UsageProviderManager type.
    super(scheduledExecutorService, usageSnapshotCreator, usageSnapshotService, usagePeriodicConfig);
  }
}
