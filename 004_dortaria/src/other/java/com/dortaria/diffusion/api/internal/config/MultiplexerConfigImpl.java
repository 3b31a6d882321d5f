/*
 * Describes one named multiplexer: its group size, load balancer, latency warning threshold and
 * maximum event queue size. The name is fixed at construction. Each setter checks the inherited
 * lock flag before changing anything, and the range-checked setters keep the old value when the
 * check throws. Thread priority is taken only for the lock check and always reads back as 5.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;

/**
 * Multiplexer configuration for Diffusion.
 */
public final class MultiplexerConfigImpl extends ConfigImpl implements MultiplexerConfig {

    private final String theName;
    private int theSize;
    private MultiplexerConfig.LoadBalancer theLoadBalancer = LoadBalancer.ROUND_ROBIN;
    private long theLatencyWarning = 1000;
    /**
     * 131072 is 128 * 1024.
     */
    private int theMaximumEventQueueSize = 131072;

    /**
     * Construct multiplexer configuration with a name.
     *
     * @param name The multiplexer name
     * @throws ConfigException If the name is null or empty
     */
    public MultiplexerConfigImpl(String name)
        throws ConfigException {

        // The size defaults to the JVM's processor count, for example 8 on an eight-core host;
        // this default does not pass through the 1 to 1000 range that setSize enforces.
        theSize = Runtime.getRuntime().availableProcessors();
        theName = checkAndTrim("Multiplexer definition name", name);
    }

    /**
     * Construct multiplexer configuration with default name.
     *
     * @throws ConfigException If the name is null or empty
     */
    public MultiplexerConfigImpl()
        throws ConfigException {

        // Delegating means the default name goes through the same trim-and-check as any supplied
        // name.
        this("multiplexer");
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public void setSize(int size)
        throws ConfigException {

        failIfLocked();
        theSize = checkRange("Multiplexer Group Size", size, 1, 1000);
    }

    @Override
    public int getSize() {
        return theSize;
    }

    @Override
    public void setThreadPriority(int priority)
        throws ConfigException {

        // The argument is discarded once the lock is checked, and getThreadPriority returns 5
        // whatever was passed.
        failIfLocked();
    }

    @Override
    public int getThreadPriority() {
        return 5;
    }

    @Override
    public void setLoadBalancer(MultiplexerConfig.LoadBalancer loadBalancer)
        throws ConfigException {

        failIfLocked();

        // A null balancer is ignored and the current one is kept, so getLoadBalancer never returns
        // null.
        if (loadBalancer != null) {
            theLoadBalancer = loadBalancer;
        }
    }

    @Override
    public MultiplexerConfig.LoadBalancer getLoadBalancer() {
        return theLoadBalancer;
    }

    @Override
    public void setLatencyWarning(long latencyValue)
        throws ConfigException {
        
        failIfLocked();
        theLatencyWarning = checkRange("Multiplexer latency warning", latencyValue, 0L, Long.MAX_VALUE);
    }

    @Override
    public long getLatencyWarning() {
        return theLatencyWarning;
    }

    @Override
    public void setMaximumEventQueueSize(int size)
        throws ConfigException {
        
        failIfLocked();
        theMaximumEventQueueSize = checkRange("Maximum event queue size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getMaximumEventQueueSize() {
        return theMaximumEventQueueSize;
    }
}
