/*
 * Holds the named thread pool definitions, the choice of inbound pool and the background pool
 * size. Pools are created only through addPool and kept by trimmed name in insertion order, and
 * setInboundPool accepts only a name already in that map. The outbound pool is not stored
 * separately: its getter returns the inbound pool and its setter does nothing. setLocked passes
 * the flag to every pool and, through each pool, to its listener.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread configuration for Diffusion.
 */
public final class ThreadsConfigImpl extends ConfigImpl implements ThreadsConfig {

    private String theInboundPool = null;
    private int theBackgroundPoolSize = 10;

    private final Map<String, ThreadPoolConfig> thePools = new LinkedHashMap<>();

    /**
     * Construct default configuration.
     */
    public ThreadsConfigImpl() {
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // The cast holds because addPool is the only code here that adds entries, and it always
        // stores a ThreadPoolConfigImpl.
        for (ThreadPoolConfig pool : thePools.values()) {
            ((ThreadPoolConfigImpl) pool).setLocked(locked);
        }
    }

    @Override
    public void setInboundPool(String poolDefinition)
        throws ConfigException {

        failIfLocked();

        // The lookup uses the trimmed name, so " pool " finds a pool added as "pool". An unknown
        // name throws and leaves the previous inbound pool in place.
        String poolName = checkAndTrim("Inbound Pool definition name", poolDefinition);

        ThreadPoolConfig pool = getPool(poolName);
        if (pool == null) {
            throw new ConfigException(
                "Thread Pool Definition " + poolName + " does not exist");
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

        // outbound pool is always the same as the inbound pool,
        // so this method does nothing
    }

    @Override
    public String getOutboundPool() {
        return getInboundPool();
    }

    @Override
    public void setBackgroundPoolSize(int size)
        throws ConfigException {

        failIfLocked();
        // The size must be at least 1; the default is 10.
        theBackgroundPoolSize = checkRange("Background pool size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getBackgroundPoolSize() {
        return theBackgroundPoolSize;
    }

    @Override
    public List<ThreadPoolConfig> getPools() {
        // This is a copy of the values in insertion order, but its elements are the live pool
        // configurations.
        return new ArrayList<>(thePools.values());
    }

    @Override
    public ThreadPoolConfig getPool(String name) {
        return thePools.get(name);
    }

    @Override
    public ThreadPoolConfig addPool(String name)
        throws ConfigException {

        failIfLocked();

        String poolName = checkAndTrim("Thread Pool definition name", name);

        ThreadPoolConfig pool = thePools.get(poolName);
        if (pool != null) {
            throw new ConfigException("Thread Pool definition " + name + " is already defined");
        }

        pool = new ThreadPoolConfigImpl(poolName);
        thePools.put(poolName, pool);

        return pool;
    }

    public void removeAllPools() {
        thePools.clear();
        // The inbound pool names an entry of the map just cleared, so it is reset to null rather
        // than left pointing at a pool that no longer exists.
        theInboundPool = null;
    }
}
