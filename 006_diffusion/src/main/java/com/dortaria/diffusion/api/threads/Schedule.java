package com.dortaria.diffusion.api.threads;

/**
 * Represents a schedule that has been registered for a schedulable object.
 */
public interface Schedule {

    /** @return the name given to this scheduled runnable. */
    public String getName();

    /** @return the frequency. */
    public String getFrequency();

    /**
     * Cancel the schedule, preventing any further executions from taking
     * place.
     *
     * @return <code>true</code> if the schedule was in place and as a result
     *         has been cancelled.
     */
    public boolean cancel();
}
