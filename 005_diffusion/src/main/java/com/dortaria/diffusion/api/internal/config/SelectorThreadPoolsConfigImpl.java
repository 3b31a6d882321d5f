package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SelectorThreadPoolConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * Selector thread pools config.
 *
 * Other pool definitions may be registered through the
 * {@link #addPool(String, int)} method.
 *
 */
@NotThreadSafe
public final class SelectorThreadPoolsConfigImpl
    extends ConfigImpl
    implements SelectorThreadPoolsConfig{
    private final ConcurrentHashMap<String, SelectorThreadPoolConfigImpl> map =
        new ConcurrentHashMap<>();
    private String theDefaultPoolName = "SelectorThreadPool";
    private boolean anyInsertion = false;

    /**
     * Internal constructor.
     */
    public SelectorThreadPoolsConfigImpl() {
        // A built-in pool of size 1 stands as the default until the first addPool. Its
        // ConfigException is rethrown unchecked because the constructor cannot declare it.
        try {
            map.put(
                "SelectorThreadPool",
                new SelectorThreadPoolConfigImpl("SelectorThreadPool", 1));
        }
        catch (ConfigException e) {
            throw new IllegalStateException("Unable to construct the default selector thread pool config.");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig#
     * setDefaultSelectorThreadPool(java.lang.String)
     */
    @Override
    public void setDefaultSelectorThreadPool(String defaultPoolName) throws ConfigException {
        failIfLocked();
        // The trimmed name must match a pool already added, so the pool has to be added before it
        // is made the default.
        String poolName = checkAndTrim("Default selector thread pool definition name", defaultPoolName);
        if (getPool(poolName) == null) {
            throw new ConfigException("Thread Pool Definition " + poolName + " does not exist");
        }
        theDefaultPoolName = poolName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig#addPool
     * (java.lang.String, int)
     */
    @Override
    public SelectorThreadPoolConfig addPool(String name, int size) throws ConfigException {
        failIfLocked();

        final SelectorThreadPoolConfigImpl pool = new SelectorThreadPoolConfigImpl(name, size);

        // An added entry is never replaced; the built-in pool is dropped on the first addPool. Re-adding
        // a pool equal to it is accepted, but the returned instance is not the stored one. A differing
        // pool with the same name throws.
        // Only the first successful addPool makes its pool the default. After addPool("A", 2) the
        // thread count is 2, not 3. Later adds leave the default unchanged. The first addPool
        // empties the map, so its put below cannot throw.
        if (!anyInsertion) {
            map.remove("SelectorThreadPool");
            anyInsertion = true;
            this.theDefaultPoolName = name;
        }
        final SelectorThreadPoolConfigImpl existing = map.putIfAbsent(name, pool);
        if ((existing != null) && !existing.equals(pool)) {
            throw new ConfigException("Duplicate selector thread pool " + name);
        }
        return pool;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig#
     * getDefaultPool()
     */
    @Override
    public String getDefaultPool() {
        return theDefaultPoolName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig#
     * getPool(java.lang.String)
     */
    @Override
    public SelectorThreadPoolConfig getPool(String poolName) {
        return map.get(poolName);
    }

    /**
     * Locks or unlocks the configuration object.
     *
     * @param locked
     *        if <code>true</code>, all subsequent set calls on this
     *        object, including child configuration objects will fail.
     */
    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // Only pools in the map at this moment are locked.
        for(SelectorThreadPoolConfigImpl pool : map.values()) {
            pool.setLocked(locked);
        }
    }

    /**
     * Get the total number of selector threads defined.
     *
     * @return the total number of selector threads defined.
     */
    @Override
    public int getSelectorThreadCount() {
        // This is the sum of all pool sizes; pools of sizes 2 and 3 give 5.
        return map.values().stream().mapToInt(SelectorThreadPoolConfigImpl::getSize).sum();
    }

    /**
     * This is an internal method, <b>DO NOT</b> call it.
     * Replaces every pool with one of the same name and the given size.
     * @param size size to constraint to
     * @throws ConfigException if a pool cannot be created with the size
     */
    void setMaximumSize(int size) throws ConfigException {
        // All replacements are built before the map is cleared, so a ConfigException from any size
        // leaves the map untouched. Afterwards the stored pools are new instances, not those
        // returned earlier by getPool or addPool.
        final List<SelectorThreadPoolConfigImpl> constrainedConfigurations = map.values().stream()
            .map(LambdaCheckedExceptionWorkarounds.rethrowFunction(
                old -> new SelectorThreadPoolConfigImpl(old.getName(), size)))
            .collect(Collectors.toList());
        map.clear();
        constrainedConfigurations.forEach(c -> map.put(c.getName(), c));
    }
}
