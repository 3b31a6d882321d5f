package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.RootConfig;

/**
 * Implementation of {@link MultiplexerConfig}.
 * 
 */
public final class MultiplexerConfigImpl extends ConfigImpl implements MultiplexerConfig {

    /** The root configuration. */
    private final RootConfig theRoot;

    /** The multiplexer group name. */
    private final String                theName;

    /** The multiplexer size. */
    private int                         theSize                  = 2;

    /** The thread priority. */
    private int                         theThreadPriority        = 8;

	/** The Load Balancer Strategy. */
	private LoadBalancer theLoadBalancer = LoadBalancer.ROUND_ROBIN;

    /** The latency warning threshold value. */
	private long theLatencyWarning = 0;

    /**
     * The maximum event queue size.
     */
    private int                         theMaximumEventQueueSize = 131072;

    /**
     * Construct a multiplexer configuration.
     * 
     * @param root the root configuration
     * @param name the multiplexer group name
     * @throws ConfigException on error
     */
    public MultiplexerConfigImpl(RootConfig root, String name)
            throws ConfigException {

        theRoot = root;
        // The name is fixed at construction, and a failing check aborts it.
        theName = checkAndTrim("Multiplexer definition name", name);
    }

    /**
     * @see com.dortaria.diffusion.api.config.MultiplexerConfig#getRoot()
     */
    /** {@inheritDoc} */
    @Override
    public RootConfig getRoot() {
        return theRoot;
    }

    /**
     * @see com.dortaria.diffusion.api.config.MultiplexerConfig#getName()
     */
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return theName;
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
     * @see com.dortaria.diffusion
     *      .api.config.MultiplexerConfig#setThreadPriority(int)
     */
    /** {@inheritDoc} */
    @Override
    public void setThreadPriority(int priority) throws ConfigException {
        failIfLocked();
        // The range is bounded by Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, 1 to 10. The
        // default of 8 lies inside it.
        theThreadPriority = checkRange("Multiplexer thread priority", priority,
                                       Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.MultiplexerConfig#getThreadPriority()
     */
    /** {@inheritDoc} */
    @Override
    public int getThreadPriority() {
        return theThreadPriority;
    }

	/**
	 * @see com.dortaria.diffusion.api.config.MultiplexerConfig#setLoadBalancer(LoadBalancer)
	 */
	/** {@inheritDoc} */
	@Override
	public void setLoadBalancer(LoadBalancer loadBalancer) throws ConfigException {
		failIfLocked();
		// Null is ignored, keeping ROUND_ROBIN or the last non-null choice.
		if (loadBalancer != null) {
			theLoadBalancer = loadBalancer;
		}
	}

	/**
	 * @see com.dortaria.diffusion.api.config.MultiplexerConfig#getLoadBalancer()
	 */
	/** {@inheritDoc} */
	@Override
	public LoadBalancer getLoadBalancer() {
		return theLoadBalancer;
	}

    /**
     * @see com.dortaria.diffusion.api.config.MultiplexerConfig#setLatencyWarning(long)
     */
	/** {@inheritDoc} */
    @Override
    public void setLatencyWarning(long latencyValue) throws ConfigException {
        failIfLocked();
        // Any non-negative value is accepted, matching the default of 0. This uses the long form
        // of the range check.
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
}
