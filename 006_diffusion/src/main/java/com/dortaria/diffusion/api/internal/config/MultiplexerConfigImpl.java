package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;

/**
 * Implementation of {@link MultiplexerConfig}.
 * 
 */
public final class MultiplexerConfigImpl extends ConfigImpl implements MultiplexerConfig {

    /** The multiplexer size. */
    private int                         theSize                  = 2;

    /** The latency warning threshold value. */
    private long theLatencyWarning = 1000;

    /**
     * The maximum event queue size.
     */
    private int                         theMaximumEventQueueSize = 131072;

    /** The period between latency warnings, in milliseconds. */
    private long theMonitorPeriod = 5000;

    /**
     * Construct a multiplexer configuration.
     */
    public MultiplexerConfigImpl() {
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.MultiplexerConfig#setSize(int)
     */
    /** {@inheritDoc} */
    @Override
    public void setSize(int size) throws ConfigException {
        failIfLocked();
        // The allowed range is 1 to 1000. The default is 2.
        theSize = checkRange("Multiplexer Group Size", size, 1, 1000);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.MultiplexerConfig#getSize()
     */
    /** {@inheritDoc} */
    @Override
    public int getSize() {
        return theSize;
    }

    /**
     * @see com.dortaria.diffusion.api.config.MultiplexerConfig#setLatencyWarning(long)
     */
	/** {@inheritDoc} */
    @Override
    public void setLatencyWarning(long latencyValue) throws ConfigException {
        failIfLocked();
        // Any non-negative value is accepted; the default is 1000. This uses the long form of the
        // range check.
        theLatencyWarning = checkRange("Multiplexer latency warning",
                                       latencyValue, 0, Long.MAX_VALUE);
    }

    /**
     * @see com.dortaria.diffusion.api.config.MultiplexerConfig#getLatencyWarning()
     */
	/** {@inheritDoc} */
    @Override
    public long getLatencyWarning() {
        return theLatencyWarning;
    }

    /**
     * Configure the maximum event queue size.
     * 
     * @param size the maximum event queue size (valid values ranges from 1 to
     *        <code>Integer.MAX_VALUE</code>).
     * @throws ConfigException on error
     */
    @Override
    public void setMaximumEventQueueSize(int size) throws ConfigException {
        failIfLocked();
        // The minimum is 1. The default is 131072 (2^17).
        theMaximumEventQueueSize =
                        checkRange("Maximum event queue size", size, 1, Integer.MAX_VALUE);
    }

    /**
     * Get the maximum event queue size.
     * 
     * @return the size
     */
    @Override
    public int getMaximumEventQueueSize() {
        return theMaximumEventQueueSize;
    }
    @Override
    public void setMonitorPeriod(long monitorPeriod) throws ConfigException {
        failIfLocked();
        theMonitorPeriod = checkRange("Multiplexer monitor period",
                                      monitorPeriod, 0, Long.MAX_VALUE);
    }

    @Override
    public long getMonitorPeriod() {
        return theMonitorPeriod;
    }
}
