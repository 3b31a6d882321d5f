package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.whois.WhoIsProvider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WhoIs background threads.
 */
final class WhoIsRunner implements RunnableTask
{

    // == Class Members ===========================================================================

    // The logger
    private static final Logger LOG = LoggerFactory.getLogger(WhoIsRunner.class);

    // == Private Members =========================================================================

    private String theName;
    private BlockingQueue<WhoIsRequest> theQueue;
    private WhoIsProvider theWhoIsProvider;

    /**
     * Set by start() and cleared by stop(), which are called from other threads than the one
     * running the loop.
     */
    private volatile boolean thisIsRunning = false;

    // == Constructors & Finalization =============================================================

    WhoIsRunner(String name, BlockingQueue<WhoIsRequest> queue, WhoIsProvider provider) throws DiffusionException
    {
        theName = name;
        theQueue = queue;
        theWhoIsProvider = provider;
    }

    // == Public Methods ==========================================================================

    /**
     * Start all associated threads.
     */
    public void start()
    {
        // A second call does nothing, so each runner has at most one thread.
        if (thisIsRunning)
        {
            return;
        }
        thisIsRunning = true;

        // Start a new thread for task processing
        ThreadService.newThread(this, theName, 1, true).start();
    }

    // == RunnableTask ============================================================================

    /**
     * While running perform whois lookups.
     */
    @Override
    public void run()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("{} started", this); //$NON-NLS-1$
        }

        while (thisIsRunning)
        {
            try
            {
                // Do not poll for too long, otherwise we will not check for thisIsRunning often enough ...
                WhoIsRequest request;
                // Keeps draining while requests keep arriving. stop() takes effect only after a
                // poll waits the full second and finds nothing.
                while ((request = theQueue.poll(1000, TimeUnit.MILLISECONDS)) != null)
                {
                    // This handles the lookup and the calling of the listener
                    WhoIs.INSTANCE.processRequest(request, theWhoIsProvider);
                }
            }
            catch (InterruptedException e1)
            {
                // Interrupted while waiting for a request.
                // We will stop if thisIsRunning has been set to false.
            }
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("{} closed", this); //$NON-NLS-1$
        }
    }

    // == Package Methods =========================================================================

    /**
     * Stop processing.
     */
    void stop()
    {
        // The thread is not interrupted. It exits after its next empty poll.
        thisIsRunning = false;
    }

    // == Object Methods ==========================================================================

    @Override
    public String toString()
    {
        return theName;
    }

}
