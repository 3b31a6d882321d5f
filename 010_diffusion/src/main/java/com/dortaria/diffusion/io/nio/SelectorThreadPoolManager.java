package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.APIException;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class used to manage the selectors used by the
 * {@link UnifiedSelector}s
 */
public abstract class SelectorThreadPoolManager {

    private final Map<String, UnifiedSelectorPool> map;
    /**
     * Volatile is required by the double-checked locking below; without it another thread could
     * see the reference before the pool it points to is fully built.
     */
    private volatile UnifiedSelectorPool defaultSelectorPool;

    /**
     * Constructor
     */
    protected SelectorThreadPoolManager() {
        map = new HashMap<>();
    }

    /**
     * initializes the default pool if necessary and returns it
     *
     * @return the default pool of selectors
     * @throws APIException
     */
    public UnifiedSelectorPool getDefaultPool() throws APIException {
        // The first check skips the lock once the pool exists. The second check, under the lock,
        // makes createDefaultSelectorPool run at most once when threads race.
        if (defaultSelectorPool == null) {
            synchronized (this) {
                if (defaultSelectorPool == null) {
                    defaultSelectorPool = createDefaultSelectorPool();
                }
            }
        }
        return defaultSelectorPool;
    }

    /**
     * Create the default {@link UnifiedSelectorPool}
     *
     * @return the default {@link UnifiedSelectorPool}
     * @throws APIException
     */
    public abstract UnifiedSelectorPool createDefaultSelectorPool() throws APIException;

    /**
     * Creates a pool with the specified name
     *
     * @param selectPoolName the name of the pool
     * @return the pool
     * @throws APIException
     */
    public abstract UnifiedSelectorPool createSelectorPool(String selectPoolName) throws APIException;

    /**
     * Adds a pool to the mapping
     *
     * @param selectorPool the pool to add
     * @throws APIException if a pool with the same name already exists
     */
    protected synchronized void addPool(UnifiedSelectorPool selectorPool) throws APIException {
        String poolName = selectorPool.getName();
        // Names are unique keys. A duplicate throws and leaves the pool already registered in
        // place.
        if (map.containsKey(poolName)) {
            throw new APIException("Thread Pool " + selectorPool + " already exists");
        }
        map.put(poolName, selectorPool);
    }

    /**
     * Retrieves the pool using its name
     *
     * @param name the name of the pool
     * @return the pool
     */
    public final synchronized UnifiedSelectorPool getPool(String name) {
        return map.get(name);
    }

    /**
     * @return the number of pools in the manager
     */
    public int numberOfPools() {
        return map.size();
    }

    /**
     * Shuts down all the pools added to the manager.
     */
    public void shutdown() {
        // Only pools registered through addPool are in the map, so only those are shut down here.
        for (UnifiedSelectorPool pool : map.values()) {
            pool.shutdown();
        }
    }
}
