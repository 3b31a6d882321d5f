package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.QueueConfig;

/**
 * Represents the configurable options associated with a Queue definition.
 */
public final class QueueConfigImpl extends ConfigImpl implements QueueConfig {

    private final String theName;
    private int theMaximumDepth;
    private boolean thisConflates;
    private int theLowerThreshold;
    private int theUpperThreshold;
    private long theMaximumBytes;

    /**
     * Constructor.
     * @param name The name of the Queue definition
     * @throws ConfigException If the name is invalid
     */
    public QueueConfigImpl(String name) throws ConfigException {
        // Defaults match the interface docs: depth 1000, no conflation, and both thresholds -1,
        // which means disabled.
        theMaximumDepth = 1000;
        thisConflates = false;
        theLowerThreshold = -1;
        theUpperThreshold = -1;

        // Check the name
        theName = checkAndTrim("Queue definition name", name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return theName;
    }


    /**
     * Sets the maximum number of Messages that will be held in the Queue for each client. <P>
     *
     * default value is 1000
     *
     * @param maximumDepth The maximum value for the Queue maximum depth
     * @throws ConfigException If the value is out of the valid range
     */
    @Override
    public void setMaximumDepth(int maximumDepth) throws ConfigException {
        failIfLocked();
        // Depth must be at least 1. The checked value is what gets stored.
        theMaximumDepth = checkRange(
                "Queue maximum depth",
                maximumDepth,
                1, Integer.MAX_VALUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaximumDepth() {
        return theMaximumDepth;
    }

    /**
     * Sets whether the contents of the queue is conflated.
     *
     * default value is false
     *
     * @param conflates Whether the contents of the queue is conflated
     * @throws ConfigException If the configuration cannot be changed
     */
    @Override
    public void setConflates(boolean conflates) throws ConfigException {
        failIfLocked();
        thisConflates = conflates;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean conflates() {
        return thisConflates;
    }

    /**
     * Sets the upper threshold
     * Default value is -1 indicating that the upper threshold is disabled.
     *
     * @param threshold Percentage of maximum Queue depth, greater than lower threshold
     * @throws ConfigException If the value is out of the valid range
     */
    @Override
    public void setUpperThreshold(int threshold) throws ConfigException {
        failIfLocked();
        // -1 disables the upper threshold and skips all validation.
        if (threshold != -1) {
            // The result is not used. The call only rejects values outside 1 to 100.
            checkRange(
                    "Queue upper threshold",
                    threshold,
                    1, 100);

            // No guard is needed for a disabled lower threshold: -1 is below every valid upper
            // value. When changing both thresholds the order of calls matters. To move from lower
            // 20 / upper 30 to lower 40 / upper 80, set upper first, because setting lower to 40
            // first fails against 30.
            if (threshold <= theLowerThreshold) {
                throw new ConfigException("Upper threshold must be greater than lower");
            }
        }

        theUpperThreshold = threshold;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUpperThreshold() {
        return theUpperThreshold;
    }

    /**
     * Sets the lower threshold
     * Default value is -1 indicating that the lower threshold is disabled.
     *
     * @param threshold Percentage of maximum Queue depth, less than upper threshold
     * @throws ConfigException If the value is out of the valid range
     */
    @Override
    public void setLowerThreshold(int threshold) throws ConfigException {
        failIfLocked();
        if (threshold != -1) {
            // The lower threshold may be 0 but the upper must be at least 1, so lower 0 with upper
            // 1 is a valid pair.
            checkRange(
                    "Queue lower threshold",
                    threshold,
                    0, 100);

            // The lower threshold is compared only when upper is enabled. With upper at -1, any
            // lower from 0 to 100 is accepted.
            if (theUpperThreshold != -1 && threshold >= theUpperThreshold) {
                throw new ConfigException("Lower threshold must be less than upper");
            }
        }

        theLowerThreshold = threshold;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLowerThreshold() {
        return theLowerThreshold;
    }

    @Override
    public void setMaximumBytes(long maximumBytes) throws ConfigException {
        failIfLocked();
        theMaximumBytes = checkRange("Maximum bytes", maximumBytes, 0, Long.MAX_VALUE);
    }

    @Override
    public long getMaximumBytes() {
        return theMaximumBytes;
    }
}
