package com.dortaria.diffusion.util.concurrent.scheduled;

import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * A component with a task to be run periodically.
 */
public interface Periodic {

    /**
     * @return the delay in milliseconds between the end of one run and the
     *         start of the next, and the task
     */
    Pair<Long, Runnable> getPeriodicTask();
}
