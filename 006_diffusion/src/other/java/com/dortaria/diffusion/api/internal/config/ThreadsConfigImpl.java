/*
 * Holds the named thread pool definitions for the root configuration, together with the inbound
 * pool choice and a background pool size. Pools are created only through addPool, which keeps
 * insertion order and rejects duplicate trimmed names. setInboundPool accepts only a name that
 * already exists in that map, and the outbound pool always reports the inbound one.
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
 * An implementation of {@link ThreadsConfig}.
 *
 */
public final class ThreadsConfigImpl extends ConfigImpl implements ThreadsConfig {
    private final RootConfig theOwner;

    private String theInboundPool = null;
    private int theBackgroundPoolSize = 10;
    /**
     * The values are always ThreadPoolConfigImpl instances created in addPool, which is what lets
     * setLocked cast them.
     */
    private final Map<String, ThreadPoolConfig> thePools;

    /**
     * Constructor.
     *
     * @param owner
     *            the owner
     */
    public ThreadsConfigImpl(final RootConfig owner) {
        theOwner = owner;
        thePools = new LinkedHashMap<>();
    }

    @Override
    public void setLocked(final boolean locked) {
        super.setLocked(locked);
        // Each pool in turn forwards the lock to its listener, so one call locks the whole threads
        // subtree.
        for (final ThreadPoolConfig pool : thePools.values()) {
            ((ThreadPoolConfigImpl) pool).setLocked(locked);
        }
    }

    @Override
    public RootConfig getRoot() {
        return theOwner;
    }

    @Override
    public void setInboundPool(final String poolDefinition) throws ConfigException {
        failIfLocked();

        final String poolName = checkAndTrim("Inbound Pool definition name", poolDefinition);
        // The pool is checked under its trimmed name, so the inbound pool must be added before it
        // can be selected; otherwise a ConfigException names the missing pool.
        final ThreadPoolConfig pool = getPool(poolName);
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
    public void setOutboundPool(final String poolDefinition) throws ConfigException {
        // Ignored; the inbound pool also serves as the outbound pool.
    }

    @Override
    public String getOutboundPool() {
        return getInboundPool();
    }

    @Override
    public void setBackgroundPoolSize(final int size) throws ConfigException {
        failIfLocked();
        // Must be at least 1; the default is 10.
        theBackgroundPoolSize = checkRange("Background pool size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getBackgroundPoolSize() {
        return theBackgroundPoolSize;
    }

    @Override
    public List<ThreadPoolConfig> getPools() {
        return new ArrayList<>(thePools.values());
    }

    @Override
    public ThreadPoolConfig getPool(final String name) {
        // Looks up the name as given, without trimming.
        return thePools.get(name);
    }

    @Override
    public ThreadPoolConfig addPool(final String name) throws ConfigException {
        failIfLocked();

        final String poolName = checkAndTrim("Thread Pool definition name", name);
        ThreadPoolConfig pool = thePools.get(poolName);
        if (pool != null) {
            throw new ConfigException("Thread Pool definition " + name + " is already defined");
        }
        pool = new ThreadPoolConfigImpl(this, poolName);
        thePools.put(poolName, pool);
        return pool;
    }

    public void removeAllPools() {
        thePools.clear();

        // Reset because the inbound name would otherwise refer to a pool that no longer exists.
        theInboundPool = null;
    }
}
