/*
 * Schedules a logging task to repeat on a given executor, with at most one scheduled run per
 * instance. Both start and stop lock the instance, so the null check on scheduledTask and its
 * update happen together. A second start while scheduled does nothing, and after stop a new start
 * schedules afresh.
 */
package com.dortaria.diffusion.flowcontrol;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link FlowControlLogControl}.
 */
@ThreadSafe
final class FlowControlLogControlImpl implements FlowControlLogControl {

    /**
     * Period in milliseconds, read once from a system property (default 30000). It is used as both
     * the first delay and the gap between runs, so the first log comes one period after start.
     */
    private static final int LOG_PERIOD_MS = Integer.getInteger("diffusion.flowcontrol.logperiod", 30_000);

    private final ScheduledExecutorService service;
    private final Runnable logTask;
    /**
     * Guarded by this; null means nothing is scheduled.
     */
    private Future<?> scheduledTask;

    /**
     * Constructor.
     *
     * @param service The {@link ScheduledExecutorService} upon which the log
     * task will execute.
     * @param logTask The {@link Runnable} that logs.
     */
    FlowControlLogControlImpl(
        ScheduledExecutorService service,
        Runnable logTask) {
        this.service = service;
        this.logTask = logTask;
    }


    @Override
    public void start() {
        synchronized (this) {
            if (scheduledTask == null) {
                scheduledTask = service.scheduleWithFixedDelay(
                    logTask,
                    LOG_PERIOD_MS,
                    LOG_PERIOD_MS,
                    TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (scheduledTask != null) {
                // Passing false lets a log run already in progress finish rather than interrupting
                // it.
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
    }
}
