/*
 * Runs the one-shot lifecycle shared by usage managers. startUp submits a start-up snapshot save
 * to the executor and schedules periodic snapshot saves. shutdown cancels that schedule and saves
 * a shutdown snapshot, waiting up to ten seconds for it. Each snapshot is built by the snapshot
 * creator for a SampleSnapshotType and handed to the snapshot service, whose future reports the
 * outcome. Two atomic flags let startUp and shutdown each take effect once, and the lock on this
 * orders scheduling against cancellation.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.config.UsagePeriodicConfig;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotType;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Abstract base for starting and shutting down usage managers
 */
@ThreadSafe
/* package */ abstract class AbstractUsageManager implements UsageManager {

  private static final Logger LOG = I18nLogger.getLogger(AbstractUsageManager.class);

  /**
   * Initial delay before the first periodic snapshot, in the configured periodic unit.
   */
  protected static final int PERIODIC_INITIAL = 1;

  /**
   * Set by the first startUp call and never cleared, so a shut-down manager cannot be restarted;
   * isRunning reads it together with shutDownInvoked.
   */
  private final AtomicBoolean startUpInvoked = new AtomicBoolean(false);
  private final AtomicBoolean shutDownInvoked = new AtomicBoolean(false);
  private final ScheduledExecutorService scheduledExecutorService;
  private final UsageSnapshotCreator usageSnapshotCreator;
  private final UsageSnapshotService usageSnapshotService;
  private final UsagePeriodicConfig usagePeriodicConfig;
  /**
   * Null until startUp schedules the periodic task, and stays null if shutdown was invoked first;
   * it is only touched inside blocks synchronized on this.
   */
  @GuardedBy("this")
  private ScheduledFuture<?> scheduledPeriodicFuture;

  /**
   * Constructor.
   *
   * @param scheduledExecutorService For periodic scheduled snapshots
   * @param usageSnapshotCreator For use by sub-classes
   * @param usageSnapshotService For use by sub-classes
   * @param usagePeriodicConfig For use by this class
   */
  /* package */ AbstractUsageManager(
      final ScheduledExecutorService scheduledExecutorService,
      final UsageSnapshotCreator usageSnapshotCreator,
      final UsageSnapshotService usageSnapshotService,
      final UsagePeriodicConfig usagePeriodicConfig) {
    this.scheduledExecutorService = Objects.requireNonNull(scheduledExecutorService);
    this.usageSnapshotCreator = Objects.requireNonNull(usageSnapshotCreator);
    this.usageSnapshotService = Objects.requireNonNull(usageSnapshotService);
    this.usagePeriodicConfig = Objects.requireNonNull(usagePeriodicConfig);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void startUp() {
    if (startUpInvoked.compareAndSet(false, true)) {
      synchronized (this) {
        // The start-up snapshot is submitted even if shutdown has already been invoked; only the
        // periodic schedule depends on the shutdown flag.
        scheduledExecutorService.execute(this::saveStartUp);
        if (!shutDownInvoked.get()) {
          // With PERIODIC_INITIAL 1 and an interval of 5 in the configured unit, runs start at 1,
          // 6, 11 and so on in that unit. If a run throws instead of returning a failed future,
          // scheduleAtFixedRate suppresses every later run.
          scheduledPeriodicFuture = scheduledExecutorService.scheduleAtFixedRate(
              this::periodic,
              PERIODIC_INITIAL,
              usagePeriodicConfig.getPeriodicInterval(), usagePeriodicConfig.getPeriodicUnit());
        }
      }
    }
  }

  private void saveStartUp() {
    usageSnapshotService.save(usageSnapshotCreator.apply(SampleSnapshotType.SNAPSHOT_START_UP))
        .whenComplete((notUsed, ex) -> {
          if (ex != null) {
            LOG.error("Failed to save startup snapshot", ex);
          }
        });
  }

  private void periodic() {
    usageSnapshotService.save(usageSnapshotCreator.apply(SampleSnapshotType.SNAPSHOT_PERIODIC))
        .whenComplete((notUsed, ex) -> {
          if (ex != null && LOG.isErrorEnabled()) {
            // The message is passed as a key, with the snapshot type and exception message as
            // arguments, unlike the start-up path, which logs the exception itself.
            LOG.error(
                "USAGE_SNAPSHOT_SAVE_FAILED",
                SampleSnapshotType.SNAPSHOT_PERIODIC,
                ex.getMessage());
          }
        });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void shutdown() {
    // Only the first call does any work, whether or not startUp ran, so a manager that was never
    // started still saves a shutdown snapshot.
    if (shutDownInvoked.compareAndSet(false, true)) {
      synchronized (this) {
        if (scheduledPeriodicFuture != null) {
          scheduledPeriodicFuture.cancel(true);
        }
      }
      // The save and the wait happen outside the lock, so up to ten seconds of waiting does not
      // block methods synchronized on this, such as the collector's saveCollectedUsageSnapshot.
      try {
        usageSnapshotService.save(usageSnapshotCreator.apply(SampleSnapshotType.SNAPSHOT_SHUTDOWN))
            .get(10, TimeUnit.SECONDS);
      } catch (InterruptedException | ExecutionException | TimeoutException ex) {
        if (ex instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        // Failure, interruption or timeout is logged and swallowed, so shutdown returns normally;
        // a timed-out save is not cancelled and may still complete later.
        if (LOG.isWarnEnabled()) {
          LOG.warn(
              "USAGE_SNAPSHOT_SAVE_FAILED",
              SampleSnapshotType.SNAPSHOT_SHUTDOWN,
              ex.getMessage());
        }
      }
    }
  }

  /**
   * Whether this manager has been started up and not yet shut down.
   *
   * @return true, if start-up has been invoked and shutdown has not, false, otherwise
   */
  @GuardedBy("caller")
  protected boolean isRunning() {
    return startUpInvoked.get() && !shutDownInvoked.get();
  }

  protected final ScheduledExecutorService getScheduledExecutorService() {
    return scheduledExecutorService;
  }

  protected final UsagePeriodicConfig getUsagePeriodicConfig() {
    return usagePeriodicConfig;
  }
}
