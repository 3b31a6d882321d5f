package com.dortaria.diffusion.util.concurrent.threads;

/**
 * A pool of threads that runs the tasks submitted with the same affinity key
 * on the same thread, in the order submitted.
 */
public interface ExecutionPool {

    /**
     * Run a task on the thread of the pool that the key is assigned to.
     *
     * @param affinityKey the key
     * @param task the task
     */
    void execute(Object affinityKey, Runnable task);
}
