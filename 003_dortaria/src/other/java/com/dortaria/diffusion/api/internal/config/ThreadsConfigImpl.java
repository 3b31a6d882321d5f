/*
 * Thread settings under a root configuration: named thread pool definitions, which pool serves as
 * inbound, the background pool size, and the number of writer selectors. setInboundPool accepts
 * only a pool already added, so addPool must come first; setOutboundPool stores nothing and
 * getOutboundPool reports the inbound pool. Every setter except setOutboundPool checks the lock
 * before validating its input, and setLocked passes the new state to every pool definition present
 * at the time of the call.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Threads configuration.
 */
public final class ThreadsConfigImpl extends ConfigImpl
    implements ThreadsConfig {

    /**
     * Only used to answer getRoot.
     */
    private final RootConfig theOwner;

    // This is null until an inbound pool is set
    private String theInboundPool = null;

    /**
     * Defaults to 10; the setter's lower bound keeps the value at 1 or more.
     */
    private int theBackgroundPoolSize = 10;

    private int theWriterSelectors = 10;

    /**
     * Keyed by the checked pool name, in insertion order.
     */
    private final Map<String, ThreadPoolConfig> thePools;

    /**
     * Constructor.
     *
     * @param owner this object's owner
     */
    public ThreadsConfigImpl(RootConfig owner) {
        theOwner = owner;
        thePools = new LinkedHashMap<String, ThreadPoolConfig>();
    }

    /**
     * Sets the lock state of this configuration and of all of its
     * thread pool definitions.
     *
     * @param locked the new lock state
     */
    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);

        // The cast holds because addPool only stores ThreadPoolConfigImpl instances.
        for (ThreadPoolConfig pool : thePools.values()) {
            ((ThreadPoolConfigImpl) pool).setLocked(locked);
        }
    }

    @Override
    public RootConfig getRoot() {
        return theOwner;
    }

    @Override
    public void setInboundPool(String poolDefinition)
        throws ConfigException {
        failIfLocked();

        String poolName = checkAndTrim("Inbound Pool definition name", poolDefinition);
        // The lookup uses the checked name, so it matches the key addPool stored.
        ThreadPoolConfig pool = getPool(poolName);

        // An unknown name throws and leaves the previous inbound pool in place.
        if (pool == null) {
            throw new ConfigException("Thread Pool Definition " + poolName + " does not exist");
        }

        theInboundPool = poolName;
    }

    @Override
    public String getInboundPool() {
        return theInboundPool;
    }

    @Override
    public void setOutboundPool(String poolDefinition)
        throws ConfigException {
        // Outbound pool definitions are ignored - the inbound pool is
        // used for outbound communications as well.
    }

    @Override
    public String getOutboundPool() {
        // Null until setInboundPool succeeds, or again after removeAllPools.
        return getInboundPool();
    }

    @Override
    public void setBackgroundPoolSize(int size)
        throws ConfigException {
        failIfLocked();

        // With bounds 1 and Integer.MAX_VALUE, every positive int is in range and zero or a
        // negative value falls outside it.
        theBackgroundPoolSize = checkRange(
            "Background pool size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getBackgroundPoolSize() {
        return theBackgroundPoolSize;
    }

    @Override
    public void setWriterSelectors(int numberOfSelectors) throws ConfigException {
        failIfLocked();

        // Same bounds as the background pool size.
        theWriterSelectors = checkRange(
            "Number of Writer selectors", numberOfSelectors, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getWriterSelectors() {
        return theWriterSelectors;
    }

    @Override
    public List<ThreadPoolConfig> getPools() {
        // A copy; changing it does not add or remove pools.
        return new ArrayList<ThreadPoolConfig>(thePools.values());
    }

    @Override
    public ThreadPoolConfig getPool(String name) {
        // Null when no pool has that exact key.
        return thePools.get(name);
    }

    @Override
    public ThreadPoolConfig addPool(String name)
        throws ConfigException {
        failIfLocked();

        String poolName = checkAndTrim("Thread Pool definition name", name);
        ThreadPoolConfig pool = thePools.get(poolName);
        // The duplicate check uses the checked name; the message quotes the name as passed.
        if (pool != null) {
            throw new ConfigException("Thread Pool definition " + name + " is already defined");
        }

        // The new pool gets this object as its owner and is returned so the caller can configure
        // it.
        pool = new ThreadPoolConfigImpl(this, poolName);
        thePools.put(poolName, pool);

        return pool;
    }

    // Internal - explicitly NOT part of the interface definition.
    /**
     * Removes all current thread pool definitions and clears the inbound
     * pool.
     */
    public void removeAllPools() {
        thePools.clear();
        // Cleared together with the pools so the inbound name cannot refer to a pool that is no
        // longer in the map.
        theInboundPool = null;
    }
}
