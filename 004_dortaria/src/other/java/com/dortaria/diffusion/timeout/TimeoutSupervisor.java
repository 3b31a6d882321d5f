package com.dortaria.diffusion.timeout;

import java.util.concurrent.TimeUnit;

/**
 * A TimeoutSupervisor supervises the activity of tasks, closing them out
 * if they exceed a threshold.
 */
public interface TimeoutSupervisor {

    /**
     * Schedules a response timeout for a task.
     *
     * @param task which must respond in the timeout
     * @param timeout expiry time
     * @param timeUnit units for timeout
     */
    Cancellable schedule(
        final Cancellable task,
        final long timeout,
        final TimeUnit timeUnit);
}
