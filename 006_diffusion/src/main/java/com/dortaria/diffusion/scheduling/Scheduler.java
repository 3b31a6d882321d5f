package com.dortaria.diffusion.scheduling;

import com.dortaria.diffusion.api.threads.Schedule;

/**
 * A scheduler for infrequent tasks.
 *
 */
public interface Scheduler {

    /**
     * Schedule a task.
     *
     * @param subsystemName
     * @param taskName
     * @param task
     * @return the schedule of the task
     */
    public Schedule schedule(String subsystemName, String taskName, Runnable task);

}
