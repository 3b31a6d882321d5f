package com.dortaria.diffusion.api.threads;

import com.dortaria.diffusion.api.APIException;

/**
 * Handles the case when work cannot be executed in a
 * {@link com.dortaria.diffusion.api.threads.ThreadPool}.
 */
public interface ThreadPoolRejectionHandler {

    /**
     * This method is called by a {@link ThreadPool} when a request is made
     * to execute work but the pool is unable to execute it.
     *
     * @param work the job to be executed.
     * @param threadPool the thread pool into which the work has been offered.
     *
     * @throws APIException if the processing should be aborted.
     */
    public void rejectedExecution(RunnableTask work,
                                  ThreadPool threadPool) throws APIException;
}
