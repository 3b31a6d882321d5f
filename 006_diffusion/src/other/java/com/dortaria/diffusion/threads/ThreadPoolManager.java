package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

/**
 * Thread pool manager.
 *
 */
public abstract class ThreadPoolManager {

    /**
     * Singleton instance.
     */
    private static volatile ThreadPoolManager INSTANCE = null;

    /**
     * The name of the background pool.
     */
    protected static final String BACKGROUND = "BackgroundThreadPool";

    /**
     * Retrieve singleton instance of {@link ThreadPoolManager}.
     *
     * @return The instance
     */
    public static ThreadPoolManager getInstance() {
        // An APIThreadPoolManager is created on first use. The volatile field lets the
        // double-checked creation publish a fully built instance.
        if(INSTANCE == null) {
            synchronized(ThreadPoolManager.class) {
                if(INSTANCE == null) {
                    INSTANCE = new APIThreadPoolManager();
                }
            }
        }
        return INSTANCE;
    }

    private final Map<String, ThreadPool>
        thePools =
            new HashMap<String, ThreadPool>();

    private volatile ThreadPool
        theInboundPool;

    private volatile BackgroundThreadPool
        theBackgroundPool;

    /**
     * Constructor.
     */
    public ThreadPoolManager() {
        // Every constructor registers itself as the singleton, so a subclass built before
        // getInstance is first called becomes the instance. With assertions enabled, a second
        // construction fails.
        assert INSTANCE == null;
        INSTANCE = this;
    }

    /**
     * Add a thread pool.
     *
     * @param pool
     *            The thread pool
     */
    synchronized ThreadPool addPool(
                                    ThreadPool
                                        pool) throws APIException {
        // Pool names must be unique. A duplicate raises APIException and the earlier pool stays
        // registered.
        String
            name =
                pool.getName();
        if(thePools.containsKey(name)) {
            throw new APIException(new StringBuilder()
                                       .append("Thread Pool ").append(pool)
                                       .append(" already exists").toString());
        }
        thePools.put(name, pool);
        return pool;
    }

    /**
     * Return the inbound pool.
     *
     * @return The pool (possibly null)
     */
    public final ThreadPool
        getInboundPool() throws APIException {
        // The pool is built on first request under the manager's monitor, which addPool also uses.
        // Later callers read the volatile field without locking.
        if(theInboundPool == null) {
            synchronized(this) {
                if(theInboundPool == null) {
                    theInboundPool = createInboundPool();
                }
            }
        }
        return theInboundPool;
    }

    /**
     * Return the inbound pool.
     *
     * @return The pool.
     */
    abstract ThreadPool createInboundPool() throws APIException;

    /**
     * Return the inbound pool with the given name.
     *
     * @param poolName
     *            the name of the thread pool
     * @return The pool, specified by poolName
     * @throws APIException
     */
    public abstract ThreadPool createInboundPool(String poolName)
        throws APIException;

    /**
     * Return the background pool.
     *
     * @return The pool.
     */
    public final BackgroundThreadPool getBackgroundPool() throws APIException {
        // This uses the same lazy, double-checked creation as the inbound pool.
        if(theBackgroundPool == null) {
            synchronized(this) {
                if(theBackgroundPool == null) {
                    theBackgroundPool = createBackgroundPool();
                }
            }
        }
        return theBackgroundPool;
    }

    /**
     * Return the background pool.
     *
     * @return The pool.
     */
    abstract BackgroundThreadPool createBackgroundPool() throws APIException;

    /**
     * Create a new thread pool to be used when servicing user requests.
     *
     * @param poolName
     *            Name of pool
     * @param coreSize
     *            Initial thread pool size
     * @param maxSize
     *            Maximum thread pool size
     * @param queueSize
     *            Maximum queue size
     * @param maxPriority
     *            Thread priority
     * @return The pool
     */
    public final ThreadPool createUserThreadPool(String poolName,
                                                  int    coreSize,
                                                  int    maxSize,
                                                  int    queueSize,
                                                  int    maxPriority)
        throws APIException {
        // User pools get a keep-alive of 0 and are registered, so getThreadPool and close can
        // reach them.
        return addPool(new UserThreadPool(poolName, coreSize, maxSize,
                                          queueSize, maxPriority, 0L));
    }

    /**
     * Return an existing thread pool.
     *
     * @param name
     *            Name of pool
     * @return The pool
     */
    public final synchronized ThreadPool getThreadPool(
                                          String
                                              name) {
        // Returns null for an unknown name.
        return thePools.get(name);
    }

    /**
     * Shut the thread pool manager down.
     */
    @PreDestroy
    public final synchronized void close() {
        // Only pools held in the registry are shut down.
        for(ThreadPool
            p : thePools.values()) {
            p.shutdown();
        }
    }

    /**
     * Retrieve all created pools.
     *
     * @return The list of pools
     */
    public final synchronized List<ThreadPool> getPools() {
        // A copy is returned so callers can iterate without holding the manager's lock.
        return new ArrayList<ThreadPool>(thePools.values());
    }

}
