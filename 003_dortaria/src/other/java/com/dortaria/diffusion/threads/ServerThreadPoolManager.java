package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolRejectionHandler;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.management.ManagementService;

/**
 * Implementation of {@link ThreadPoolManager}
 * supporting configured thread pools.
 *
 */
public final class ServerThreadPoolManager extends ThreadPoolManager {

    /**
     * @return The thread service related configuration.
     */
    private ThreadsConfig getConfig() {
        // Reads the current configuration on every call rather than caching it.
        return ConfigManager.getConfig().getThreads();
    }

    /**
     * Add a thread pool and register it with the management service
     *
     * @param threadPool The thread pool to add
     * @throws APIException if there is a problem in adding or registering the pool
     */
    @Override
    synchronized ThreadPool addPool(ThreadPool threadPool) throws APIException {
        // The cast requires every pool added here to extend BaseThreadPool. Registration happens
        // only after the base manager returns.
        BaseThreadPool pool = (BaseThreadPool) super.addPool(threadPool);
        ManagementService.register(pool);
        return threadPool;
    }

    /**
     * Creates the server's inbound thread pool.
     *
     * @see FastThreadPool
     */
    @Override
    ThreadPool createInboundPool() throws APIException {
        // The pool name comes from configuration and may name a pool that already exists.
        return createInboundPool(getConfig().getInboundPool());
    }

    /**
     * Create a thread pool to be used by the server for inbound messages.
     * An existing pool of that name is reused if its rejection policy allows it.
     *
     * @param poolName The name of the thread pool used for listener requests
     */
    @Override
    public final ThreadPool createInboundPool(String poolName) throws APIException {

        // A null or empty name is refused before any lookup.
        if (poolName == null || poolName.length() == 0) {
            throw new APIException("Inbound pool name not specified");
        }

        // An existing pool is reused. It gets a caller-runs policy if it has none, and any other
        // policy is refused, so inbound work is never dropped when the queue is full.
        ThreadPool inboundPool = getThreadPool(poolName);
        if (inboundPool != null) {
            ThreadPoolRejectionHandler rejectionPolicy = inboundPool.getRejectionHandler();
            if (rejectionPolicy == null) {
                inboundPool.setRejectionHandler(new ThreadService.CallerRunsRejectionPolicy());
            } else {
                // Can only run this type of pool
                if (!(rejectionPolicy instanceof ThreadService.CallerRunsRejectionPolicy)) {
                    throw new APIException("Thread Pool " + poolName +
                            " can not be used as inbound pool with a rejection policy of " +
                            inboundPool.getRejectionHandler());
                }
            }

            return inboundPool;
        }

        // A new pool is built only when no pool of that name exists yet, and only from a
        // configured definition.
        ThreadPoolConfig poolConfig = getConfig().getPool(poolName);
        if (poolConfig == null) {
            throw new APIException("Inbound pool " + poolName + " not defined");
        }

        // Any rejection handler loaded from the pool's configuration is replaced on the next line.
        inboundPool = new ServerThreadPool(poolConfig);
        // Must run requests on the caller's thread.
        inboundPool.setRejectionHandler(new ThreadService.CallerRunsRejectionPolicy());

        // Add pool and register with the management service
        addPool(inboundPool);

        return inboundPool;
    }

    /**
     * Creates the background thread pool.
     */
    @Override
    BackgroundThreadPool createBackgroundPool() throws APIException {
        // The pool name is fixed; only the size comes from configuration.
        BackgroundThreadPool backgroundService = new BackgroundThreadPool("BackgroundThreadPool",
                                                                          getConfig().getBackgroundPoolSize());
        // The background pool is registered with the management service as well.
        addPool(backgroundService);

        return backgroundService;
    }
}
