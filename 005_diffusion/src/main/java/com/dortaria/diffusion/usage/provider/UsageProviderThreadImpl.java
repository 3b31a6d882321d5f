/*
 * Runs usage provider tasks one at a time on a single thread named UsageProviderThread, backed by
 * a scheduled executor. Once close has shut the executor down, execute and schedule swallow the
 * RejectedExecutionException, and schedule returns null, so late submissions are dropped. A
 * rejection while the executor is still running is rethrown to the caller.
 */
package com.dortaria.diffusion.usage.provider;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class UsageProviderThreadImpl implements UsageProviderThread {

    private final ScheduledExecutorService theExecutor;

    UsageProviderThreadImpl() {
        this.theExecutor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "UsageProviderThread"));
    }

    @Override
    public void execute(Runnable runnable) {
        try {
            theExecutor.execute(runnable);
        } catch (RejectedExecutionException ex) {
            // Tasks submitted after close are silently dropped
            if (!theExecutor.isShutdown()) {
                throw ex;
            }
        }
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable runnable, long delayInSeconds) {
        try {
            return theExecutor.schedule(runnable, delayInSeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ex) {
            if (!theExecutor.isShutdown()) {
                throw ex;
            }
            return null;
        }
    }

    @Override
    public void close() {
        // shutdownNow also discards queued and delayed tasks that have not started and interrupts
        // a running one.
        theExecutor.shutdownNow();
    }
}
