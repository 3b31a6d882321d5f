package com.dortaria.diffusion.servers;

import java.util.concurrent.Future;

/**
 * Interface for scheduling tasks.
 *
 */
public interface RemoteServerPrimaryScheduler {

    /**
     * Request the start of the {@link RemoteServerPrimaryLink} connections to a remote server.
     *
     * @param link the remote server link
     * @param after set a non-zero value to delay the start
     * @param activate whether the link is to be activated when started
     */
    void requestStartLink(RemoteServerPrimaryLink link, long after, boolean activate);

    /**
     * Cancel start of the remote server link connections to a remote server.
     *
     * @param link the remote server link
     */
    void cancelStartLink(RemoteServerPrimaryLink link);

    /**
     * Schedule a task to run.
     *
     * @param runnable the {@link Runnable} task to run
     * @param after non-zero to schedule after a delay (in milliseconds)
     * @return the {@link java.util.concurrent.Future} returned by the
     * {@link java.util.concurrent.ScheduledExecutorService} when scheduling the task
     */
    Future<?> schedule(Runnable runnable, long after);
}
