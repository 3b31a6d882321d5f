package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;

/**
 * Implementation of WriteSelectorConfig
 */
public class WriteSelectorConfigImpl extends ConfigImpl
        implements WriteSelectorConfig {

    /** The default priority for write selector threads */
    private static final int DEFAULT_PRIORITY = 5;

    /** The default number of selectors */
    private static final int DEFAULT_SIZE = 1;

    /** The default timeout for write selectors */
    private static final long DEFAULT_TIMEOUT = 4000;

    /** The default max write queue size. */
    private static final int DEFAULT_QUEUE_SIZE = 1024;

    /** The current write selector priority */
    private int priority = DEFAULT_PRIORITY;

    /** The current write selector size */
    private int size = DEFAULT_SIZE;

    /** The current write selector timeout */
    private long timeout = DEFAULT_TIMEOUT;

    /** The current multiplexer load balancer algorithm */
    private MultiplexerConfig.LoadBalancer balancer =
        MultiplexerConfig.LoadBalancer.ROUND_ROBIN;

    /** The current write selector queue size */
    private int queueSize = DEFAULT_QUEUE_SIZE;

    /** The root server config */
    private final RootConfig root;

    /** Creates a new write selector config
     * @param root the root server config
     */
    public WriteSelectorConfigImpl(RootConfig root) {
        // Stored unchecked and never reassigned, so getRoot returns whatever was passed in,
        // including null.
        this.root = root;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #setThreadPriority(int)
     */
    @Override
    public void setThreadPriority(int priority) throws ConfigException {
        // Locked configs fail before validation, so an invalid value on a locked config reports
        // the lock rather than the range.
        super.failIfLocked();
        // Limited to Thread.MIN_PRIORITY..Thread.MAX_PRIORITY (1..10), so the value is always a
        // legal Java thread priority. The default of 5 equals Thread.NORM_PRIORITY.
        super.checkRange("thread-priority", priority, Thread.MIN_PRIORITY,
                         Thread.MAX_PRIORITY);
        this.priority = priority;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #getThreadPriority()
     */
    @Override
    public int getThreadPriority() {
        return priority;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #setSize(int)
     */
    @Override
    public void setSize(int size) throws ConfigException {
        super.failIfLocked();
        // At least one selector is required; zero or negative values are rejected.
        super.checkRange("size", size, 1, Integer.MAX_VALUE);
        this.size = size;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #getSize()
     */
    @Override
    public int getSize() {
        return this.size;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #setTimeout(long)
     */
    @Override
    public void setTimeout(long timeout) throws ConfigException {
        super.failIfLocked();
        // The lower bound is 0, so a zero timeout is accepted.
        super.checkRange("timeout", timeout, 0L, Long.MAX_VALUE);
        this.timeout = timeout;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #getTimeout()
     */
    @Override
    public long getTimeout() {
        return timeout;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #setLoadBalancer(com.dortaria.diffusion.api.config.
     *         MultiplexerConfig.LoadBalancer)
     */
    @Override
    public void setLoadBalancer(MultiplexerConfig.LoadBalancer balancer)
            throws ConfigException {
        super.failIfLocked();
        // checkRange does not cover object references, so null is rejected here explicitly. This
        // keeps getLoadBalancer from ever returning null.
        if (balancer == null) {
            throw new ConfigException("load-balancer cannot be null");
        }
        this.balancer = balancer;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #getLoadBalancer()
     */
    @Override
    public MultiplexerConfig.LoadBalancer getLoadBalancer() {
        return this.balancer;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #setQueueSize(int)
     */
    @Override
    public void setQueueSize(int queueSize) throws ConfigException {
        super.failIfLocked();
        // The queue must hold at least one entry. The default is 1024.
        super.checkRange("queue-size", queueSize, 1, Integer.MAX_VALUE);
        this.queueSize = queueSize;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #getQueueSize()
     */
    @Override
    public int getQueueSize() {
        return this.queueSize;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.WriteSelectorConfig
     * #getRoot()
     */
    @Override
    public RootConfig getRoot() {
        return this.root;
    }
}
