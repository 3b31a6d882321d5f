package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadPoolListenerConfig;

/**
 * An implementation of the Thread Pool Listener configuration.
 *
 */
public final class ThreadPoolListenerConfigImpl extends ConfigImpl implements ThreadPoolListenerConfig
{
    private final ThreadPoolConfig theOwner;
    private final String theClassName;
    private final int theLowerThreshold;
    private final int theUpperThreshold;

    /**
     * Constructor.
     *
     * @param owner
     *            the owning thread pool
     * @param className
     *            the thread pool listener class name
     * @param lowerThreshold
     *            the queue lower trigger threshold
     * @param upperThreshold
     *            the queue upper trigger threshold
     * @exception ConfigException
     *                if the definition is invalid
     */
    public ThreadPoolListenerConfigImpl(
        final ThreadPoolConfig owner, final String className,
        final int lowerThreshold, final int upperThreshold) throws ConfigException
    {
        theOwner = owner;
        // The class name must pass checkAndTrim and is stored trimmed.
        theClassName = checkAndTrim("Thread Pool Listener Class Name", className);
        // The lower threshold may be 0, but the upper threshold must be at least 1. Together with
        // the check below, the smallest valid pair is 0 and 1.
        theLowerThreshold = checkRange("Thread Pool listener lower threshold", lowerThreshold, 0, Integer.MAX_VALUE);
        theUpperThreshold = checkRange("Thread Pool listener upper threshold", upperThreshold, 1, Integer.MAX_VALUE);
        // This runs after the range checks, so an out-of-range value reports its own error first.
        if (lowerThreshold >= upperThreshold)
        {
            throw new ConfigException("Thread Pool Listener lower " + "threshold must be less than upper threshold");
        }
    }

    @Override
    public ThreadPoolConfig getThreadPool()
    {
        return theOwner;
    }

    @Override
    public String getClassName()
    {
        return theClassName;
    }

    @Override
    public int getQueueUpperThreshold()
    {
        return theUpperThreshold;
    }

    @Override
    public int getQueueLowerThreshold()
    {
        return theLowerThreshold;
    }
}
