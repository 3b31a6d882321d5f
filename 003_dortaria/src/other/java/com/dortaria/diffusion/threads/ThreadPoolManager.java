package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A thread pool manager manages thread pools.
 */
public abstract class ThreadPoolManager {
    /**
     * The name of the background executor.
     */
    static final String BACKGROUND = "BackgroundThreadPool";
    
    /**
     * Keyed by pool name. addPool refuses duplicates, so each name maps to exactly one pool.
     */
    private HashMap<String, ThreadPool> thePools = new HashMap<String, ThreadPool>();
    
    /**
     * The inbound executor.
     */
    private volatile ThreadPool theInboundPool;
    
    /**
     * The background executor.
     */
    private volatile BackgroundThreadPool theBackgroundPool;

    /**
     * Add a new executor.
     * 
     * @param pool
     *            The executor to add.
     * @return The pool.
     * @throws APIException
     *             If an executor of this name already exists.
     */
    synchronized ThreadPool addPool(ThreadPool pool) throws APIException {
        final String poolName = pool.getName();
        // A duplicate name throws instead of replacing, so a pool already registered is never lost
        // without being shut down.
        if (thePools.containsKey(poolName)) {
            throw new APIException("Thread Pool " + pool + " already exists");
        }
        thePools.put(poolName, pool);
        return pool;
    }

    /**
     * Return the pool to use when executing inbound connection messages,
     * creating it on first use.
     * 
     * @return The pool to use when executing inbound connection messages.
     * @throws APIException
     *             If inbound pool cannot be created.
     */
    public final ThreadPool getInboundPool() throws APIException {
        // Double-checked locking. The field is volatile, so a thread that skips the lock still
        // sees a fully created pool. If createInboundPool throws, the field stays null and the
        // next call tries again.
        if (theInboundPool == null) {
            synchronized (this) {
                if (theInboundPool == null) {
                    theInboundPool = createInboundPool();
                }
            }
        }
        return theInboundPool;
    }

    /**
     * Create the inbound thread pool.
     * 
     * @return The newly created thread pool.
     * @throws APIException
     *             If there is a problem creating the pool.
     */
    abstract ThreadPool createInboundPool() throws APIException;

    /**
     * Create an inbound pool of a given name.
     * 
     * @param name
     *            the name of the pool
     * @return the inbound pool.
     * @throws APIException
     *             If there is a problem creating the pool.
     */
    public abstract ThreadPool createInboundPool(String name) throws APIException;

    /**
     * Return the pool used for background tasks, creating it on first use.
     * 
     * @return The pool to use for background tasks.
     * @throws APIException
     *             If the pool cannot be created.
     */
    public final BackgroundThreadPool getBackgroundPool() throws APIException {
        // Same lazy, at-most-once creation as the inbound pool. A failed creation leaves the field
        // null so a later call can retry.
        if (theBackgroundPool == null) {
            synchronized (this) {
                if (theBackgroundPool == null) {
                    theBackgroundPool = createBackgroundPool();
                }
            }
        }
        return theBackgroundPool;
    }

    /**
     * Create the background thread pool.
     * 
     * @return The created thread pool.
     * @throws APIException
     *             If there is an error creating the background pool.
     */
    abstract BackgroundThreadPool createBackgroundPool() throws APIException;

    /**
     * Create a new user thread pool.
     * 
     * @param name
     *            The name of the executor.
     * @param coreSize
     *            The minimum number of threads to be kept alive in the pool when
     *            idle.
     * @param maxSize
     *            The maximum number of threads to allow in the pool.
     * @param queueSize
     *            The maximum number of items that can be queued before the
     *            queue rejects entries.
     * @param priority
     *            The thread priority.
     * @return a new user thread pool.
     * @throws APIException
     *             If the parameters are illegal or the executor already exists.
     */
    public final ThreadPool createUserThreadPool(String name, int coreSize, int maxSize, int queueSize, int priority) throws APIException {
        // Registration goes through addPool, so a name already in use raises APIException.
        return addPool(new UserThreadPool(name, coreSize, maxSize, queueSize, priority, 0L));
    }

    /**
     * Gets the thread pool.
     * 
     * @param poolName
     *            using the pool name.
     * @return The named thread pool.
     */
    public final synchronized ThreadPool getThreadPool(String poolName) {
        return thePools.get(poolName);
    }

    /**
     * Shut down all executors.
     */
    public final synchronized void close() {
        // Only pools registered in the map are shut down here. The inbound and background pools
        // live in their own fields and are shut down here only if they were also added through
        // addPool.
        for (ThreadPool pool : thePools.values()) {
            pool.shutdown();
        }
    }

    /**
     * Get the currently installed thread pools.
     * 
     * @return The currently installed thread pools.
     */
    public final synchronized List<ThreadPool> getPools() {
        // Returns a copy, so callers can iterate without holding the lock and cannot change the
        // registry.
        return new ArrayList<ThreadPool>(thePools.values());
    }

}
