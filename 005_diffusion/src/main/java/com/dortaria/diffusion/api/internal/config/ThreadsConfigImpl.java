/*
 * Holds the named thread pool definitions, the background pool size, the writer selector count and
 * the name of the inbound pool. Pools are created only through addPool, which rejects a duplicate
 * name. setInboundPool accepts only a pool that already exists, so addPool must come before it.
 * Locking propagates to every pool.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ThreadsConfigImpl extends ConfigImpl
    implements ThreadsConfig {

    /**
     * Null until set. ServerConfigImpl.validateThreadPools fills it with the first pool's name if
     * it is still null.
     */
    private String theInboundPool = null;
    /**
     * Both counts default to 10, and their setters require at least 1, so 0 is rejected.
     */
    private int theBackgroundPoolSize = 10;
    private int theWriterSelectors = 10;
    private final Map<String, ThreadPoolConfig> thePools =
        new LinkedHashMap<>();

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // The cast holds because addPool is the only place that inserts into thePools, and it
        // creates ThreadPoolConfigImpl instances.
        for (ThreadPoolConfig pool : thePools.values()) {
            ((ThreadPoolConfigImpl)pool).setLocked(locked);
        }
    }

    @Override
    public void setInboundPool(String poolDefinition)
        throws ConfigException {
        failIfLocked();
        // The existence check uses the checked name, and that same name is the one stored, so
        // getInboundPool always matches a key in thePools.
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
    public void setBackgroundPoolSize(int size) throws ConfigException {
        failIfLocked();
        theBackgroundPoolSize = checkRange("Background pool size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getBackgroundPoolSize() {
        return theBackgroundPoolSize;
    }

    @Override
    public void setWriterSelectors(int numberOfSelectors) throws ConfigException {
        failIfLocked();
        theWriterSelectors = checkRange("Number of Writer selectors", numberOfSelectors, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getWriterSelectors() {
        return theWriterSelectors;
    }

    @Override
    public List<ThreadPoolConfig> getPools() {
        // Returns a copy in insertion order. validateThreadPools takes its first entry as the
        // fallback inbound pool.
        return new ArrayList<ThreadPoolConfig>(thePools.values());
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
            throw new ConfigException(
                "Thread Pool definition " + name + " is already defined");
        }
        pool = new ThreadPoolConfigImpl(poolName);
        thePools.put(poolName, pool);
        return pool;
    }

    public void removeAllPools() {
        thePools.clear();
        // The inbound name is cleared together with the pools so it can't refer to a pool that has
        // gone.
        theInboundPool = null;
    }
}
