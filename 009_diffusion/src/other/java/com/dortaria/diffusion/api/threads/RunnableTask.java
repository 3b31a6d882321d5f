package com.dortaria.diffusion.api.threads;

/**
 * Interface which must be implemented by ALL tasks submitted to {@link
 * com.dortaria.diffusion.api.threads.ThreadService ThreadService}.
 */
public interface RunnableTask extends Runnable {
    
    /**
     * Schedulable methods must implement any processing here.
     */
    public void run();

}
