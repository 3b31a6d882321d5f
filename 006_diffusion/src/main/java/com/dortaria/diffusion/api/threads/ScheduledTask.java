package com.dortaria.diffusion.api.threads;

/**
 * Represents a schedulable task.
 */
public interface ScheduledTask extends RunnableTask {

    /** @return the name of this task. */
    public String getName();

    /** @return the schedule frequency definition. */
    public String getFrequency();
}
