package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APIProperties;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadService;

/**
 * Implementation of {@link ThreadPoolManager} used by
 * non-server applications.
 *
 * @see ThreadPoolManager
 */
public final class APIThreadPoolManager extends ThreadPoolManager {

    /**
     * The default inbound thread pool name.
     */
    private static final String INBOUND_POOL_NAME = "InboundThreadPool";

    @Override
    ThreadPool createInboundPool() throws APIException {
        ThreadPool pool = null;

        ThreadsConfig poolsConfig = ConfigManager.getConfig().getThreads();

        String inboundPoolName = poolsConfig.getInboundPool();

        if (inboundPoolName != null) {

            ThreadPoolConfig poolConfig = poolsConfig.getPool(inboundPoolName);

            if (poolConfig != null) {
                // Configured pool to use

                pool = new UserThreadPool(
                    inboundPoolName,
                    poolConfig.getCoreSize(),
                    poolConfig.getMaximumSize(),
                    poolConfig.getQueueSize(),
                    poolConfig.getPriority(),
                    poolConfig.getKeepAlive());
            }
        }

        // Reached when no inbound pool is named, or the named pool has no configuration. A named
        // pool with no configuration keeps its name but gets the default sizes.
        if (pool == null) {
            // No inbound thread pool. Create default one

            if (inboundPoolName == null) {
                inboundPoolName = INBOUND_POOL_NAME;
            }

            // Defaults are 3 core threads, 10 maximum, the queue size from APIProperties, priority
            // one below Thread.MAX_PRIORITY (9), and a keep alive of 0.
            pool = new UserThreadPool(
                inboundPoolName,
                3,
                10,
                APIProperties.getInboundThreadPoolQueueSize(),
                Thread.MAX_PRIORITY - 1,
                0);
        }

        // In non server environments, the inbound thread pool
        // uses the caller runs rejection policy.

        pool.setRejectionHandler(new ThreadService.CallerRunsRejectionPolicy());
        // The pool is registered only after its rejection handler is set, whether it came from
        // configuration or from the defaults.
        addPool(pool);

        return pool;
    }

    @Override
    public ThreadPool createInboundPool(String poolName) throws APIException {
        // Always throws, so named inbound pools are never available from this manager.
        throw new APIException("Named inbound thread pool " + poolName +
            " can not be created in a non server environment");
    }

    @Override
    BackgroundThreadPool createBackgroundPool() throws APIException {
        // In non-server environments, the background thread pool has two
        // threads
        BackgroundThreadPool pool =
            new BackgroundThreadPool("BackgroundThreadPool", 2);
        // The pool is registered before it is returned, like the inbound pool.
        addPool(pool);
        return pool;
    }
}
