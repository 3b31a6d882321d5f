/*
 * Handles a full per-thread task queue by logging an error with the thread and the queue's current
 * size, then blocking the submitting caller in put until space frees up, so the task is delayed
 * rather than dropped.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

/**
 * An implementation of {@link ExecutionPoolImpl.QueueFullHandler}.
 */
public enum HandleInboundQueueFull implements ExecutionPoolImpl.QueueFullHandler {

    /**
     * The instance.
     */
    INSTANCE;

    private static final Logger LOG = I18nLogger.getLogger(HandleInboundQueueFull.class);

    @Override
    public void handleQueueFull(Runnable task, BlockingQueue<Runnable> queue, Thread thread) {
        if (LOG.isErrorEnabled()) {
            LOG.error("THREADS_INBOUND_QUEUE_FULL", thread, queue.size());
        }

        try {
            queue.put(task);
        } catch (InterruptedException e) {
            // An interrupt while waiting leaves the task unqueued and is rethrown as an unchecked
            // exception.
            throw new UncheckedInterruptedException(e);
        }
    }
}
