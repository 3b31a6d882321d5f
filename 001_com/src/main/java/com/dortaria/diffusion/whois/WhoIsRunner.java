package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.whois.WhoIsProvider;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.queues.NotifyingQueue;

/**
 * Very simple Runnable that polls the WhoIsQueue for WhoIsRequests.
 */
final class WhoIsRunner implements RunnableTask {

    /**
     * Name of the thread (used when debugging)
     */
    private String theName;

    /**
     * The Queue to poll
     */
    private NotifyingQueue<WhoIsRequest> theQueue;

    /**
     * The provider
     */
    private WhoIsProvider theWhoIsProvider;

    /**
     * The run/stop flag
     */
    private boolean thisIsRunning = false;

    /**
     * Construct a new WhoIsRunner
     * 
     * @param name the name of the thread
     * @param queue WhoIsRequests
     * @param provider the whoisprovider
     */
    WhoIsRunner(String name,
                NotifyingQueue<WhoIsRequest> queue,
                WhoIsProvider provider)
        throws DiffusionException {
        theName = name;
        theQueue = queue;
        theWhoIsProvider = provider;
    }

    /**
     * Starts the runner thread, unless it is already running.
     * 
     * @throws DiffusionException if this cannot be started
     */
    public void start() throws DiffusionException {
        if (thisIsRunning) {
            return;
        }
        thisIsRunning = true;

        // The flag is set before the thread is created, so a repeated start call returns without
        // making another thread.
        ThreadService.newThread(this, theName, 1, true).start();
    }

    /**
     * Run method.
     * 
     * @see RunnableTask#run()
     */
    @Override
    public void run() {
        Logs.getLogger().finest(this + " Started");

        while (thisIsRunning) {
            synchronized (theQueue) {
                try {
                    // Waits at most one second for a notify. The timeout means queued requests are
                    // still drained, and the stop flag rechecked, even when no notification
                    // arrives.
                    theQueue.wait(1000);
                } catch (InterruptedException ex) {
                    // Not much we can do here
                }
            }
            // Drain the queue
            WhoIsRequest request;
            // Every waiting request is handled in one pass before the next wait. Polling happens
            // outside the queue lock, so the lock is not held while a request is processed.
            while ((request = theQueue.poll()) != null) {
                WhoIs.processRequest(request, theWhoIsProvider);
            }
        }
        Logs.getLogger().finest(this + " Closed");
    }

    /**
     * Stops the runner.
     */
    void stop() {
        // The flag is cleared before the notify, so the woken loop drains what remains and then
        // exits.
        thisIsRunning = false;
        // Wakeup and die
        synchronized(theQueue) {
            // The queue's lock must be held around notify, or it throws
            // IllegalMonitorStateException.
            theQueue.notify();
        }
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return theName;
    }

}
