package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolListenerConfig;

/**
 * Thread Pool Listener configuration for Diffusion.
 */
public final class ThreadPoolListenerConfigImpl extends ConfigImpl implements ThreadPoolListenerConfig {

    private final String theClassName;
    private final int theLowerThreshold;
    private final int theUpperThreshold;

    /**
     * Construct thread pool listener configuration.
     *
     * @param className Listener class name
     * @param lowerThreshold queue length below which the busy state will be cleared
     * @param upperThreshold queue length above which the busy state will be set
     * @throws ConfigException If any constructor parameter is invalid
     */
    public ThreadPoolListenerConfigImpl(String className, int lowerThreshold, int upperThreshold)
        throws ConfigException {

        // The class name is trimmed, and a null or blank name throws.
        theClassName = checkAndTrim("Thread Pool Listener Class Name", className);
        // The lower threshold may be 0, but the upper threshold must be at least 1.
        theLowerThreshold = checkRange("Thread Pool listener lower threshold", lowerThreshold, 0, Integer.MAX_VALUE);
        theUpperThreshold = checkRange("Thread Pool listener upper threshold", upperThreshold, 1, Integer.MAX_VALUE);
        // The comparison is strict. Lower 10 with upper 10 is rejected, while 9 with 10 is
        // accepted.
        if (lowerThreshold >= upperThreshold) {
            throw new ConfigException("Thread Pool Listener lower threshold must be less than upper threshold");
        }
    }

    @Override
    public String getClassName() {
        return theClassName;
    }

    @Override
    public int getQueueUpperThreshold() {
        return theUpperThreshold;
    }

    @Override
    public int getQueueLowerThreshold() {
        return theLowerThreshold;
    }

}
