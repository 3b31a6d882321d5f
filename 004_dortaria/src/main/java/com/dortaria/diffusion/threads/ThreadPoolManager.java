package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

/**
 * Responsible for the maintenance of the thread pools the system uses.
 * 
 */
public abstract class ThreadPoolManager {
    /**
     * The currently active pool manager
     */
    private static volatile ThreadPoolManager INSTANCE = null;
    
    protected static final String BACKGROUND = "BackgroundThreadPool";

    //
    // Public static methods.
    //
    /**
     * Retrieve the thread pool manager for this classpath; first creating one if needed
     * 
     * @return The manager
     */
    public static ThreadPoolManager getInstance() {
        // Any manager constructed earlier is kept. Otherwise an APIThreadPoolManager is created,
        // and its constructor sets INSTANCE itself.
        if (INSTANCE == null) {
            synchronized (ThreadPoolManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new APIThreadPoolManager();
                }
            }
        }
        return INSTANCE;
    }

    //
    // Private fields.
    //

    /**
     * A map of thread pools already in use.
     */
    private final Map<String, ThreadPool> thePools = new HashMap<String, ThreadPool>();

    /**
     * The thread pool used for incoming communications.
     */
    private volatile ThreadPool theInboundPool;

    /**
     * The thread pool used for background activites.
     */
    private volatile BackgroundThreadPool theBackgroundPool;

    //
    // Constructor.
    //
    /**
     * Perform the required initialisation.
     */
    protected ThreadPoolManager() {
        // Constructing any subclass makes it the current instance, replacing any earlier one.
        INSTANCE = this;
    }

    //
    // Protected methods.
    //

    /**
     * Add a thread pool.
     * 
     * @param pool
     *                The thread pool to add; its name must be unique.
     * @throws APIException
     *                 if the unique name is not unique.
     */
    protected synchronized void addPool(ThreadPool pool) throws APIException {
        String poolName = pool.getName();
        // On a duplicate name, the new pool is not registered and the existing pool is left in
        // place.
        if (thePools.containsKey(poolName)) {
            throw new APIException("Thread Pool " + pool + " already exists");
        }
        thePools.put(poolName, pool);
    }

    //
    // Public methods.
    //

    /**
     * Returns the inbound pool, creating it if necessary.
     * 
     * @return
     *                (never null)
     * @throws APIException
     *                 if required
     */
    public final ThreadPool getInboundPool() throws APIException {
        // Double-checked creation needs the volatile field. The lock is the same monitor used by
        // addPool, close and getPools.
        if (theInboundPool == null) {
            synchronized (this) {
                if (theInboundPool == null) {
                    // The pool is not put in thePools here, so close() shuts it down only if
                    // createInboundPool registers it.
                    theInboundPool = createInboundPool();
                }
            }
        }
        return theInboundPool;
    }

    /**
     * Create the inbound pool.
     * 
     * @return
     *                A valid thread pool (never null)
     * @throws APIException
     *                 if the pool cannot be created
     */
    protected abstract ThreadPool createInboundPool() throws APIException;

    /**
     * Returns the background pool, creating it if necessary.
     * 
     * @return
     *                (never null)
     * @throws APIException
     *                 if required
     */
    public final BackgroundThreadPool getBackgroundPool() throws APIException {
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
     * Create the background pool.
     * 
     * @return
     *                A valid thread pool (never null)
     * @throws APIException
     *                 if the pool cannot be created
     */
    protected abstract BackgroundThreadPool createBackgroundPool() throws APIException;

    /**
     * Create a user thread pool. The pools created here are not the same as the system thread pools, which are created elsewhere.
     * 
     * @param name
     *                the name of this thread pool (must not conflict).
     * @param coreSize
     *                the initial number of threads
     * @param maxSize
     *                the maximum number of threads
     * @param queueSize
     *                the queue size; negative for an unbounded queue
     * @return A new {@link FastThreadPool}
     * @throws APIException
     *                 if the unique name is not unique.
     */
    public final ThreadPool createUserThreadPool(String name, int coreSize, int maxSize, int queueSize) throws APIException {
        // A keep-alive of 0 means threads above the core size exit as soon as the queue is empty.
        FastThreadPool result = FastThreadPool.create(name, coreSize, maxSize, queueSize, 0);
        addPool(result);
        return result;
    }

    /**
     * Return the thread pool that is registered with this name.
     * 
     * @param poolName
     *                The name of the pool to return.
     * @return
     *                Null if no such pool is registered.
     */
    public final synchronized ThreadPool getThreadPool(String poolName) {
        return thePools.get(poolName);
    }

    /**
     * Shut down all pools registered with this object.
     */
    @PreDestroy
    public final synchronized void close() {
        // Pools stay registered after shutdown, so their names cannot be reused.
        for (ThreadPool pool : thePools.values()) {
            pool.shutdown();
        }
    }

    /**
     * Return the list of thread pools registered with this object.
     * 
     * @return
     *                The current list of thread pools.
     */
    public final synchronized List<ThreadPool> getPools() {
        // A copy is returned so callers can iterate it without holding this lock.
        return new ArrayList<ThreadPool>(thePools.values());
    }
}
