/*
 * Builds the client-side thread pools: an inbound pool sized from the configured thread settings
 * or from fixed defaults, and a two-thread background pool, each registered with addPool before it
 * is returned. Requests for named inbound pools are always refused outside a server.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadService;

/**
 * The implementation of ThreadPoolManager for the client API
 *
 */
public final class APIThreadPoolManager extends ThreadPoolManager {

    private final static String INBOUND_POOL_NAME = "InboundThreadPool";

    @Override
    ThreadPool createInboundPool() throws APIException {
        ThreadPool pool = null;

        ThreadsConfig threads =ConfigManager.getConfig().getThreads();

        String poolName = threads.getInboundPool();

        if (poolName != null) {
            ThreadPoolConfig poolconfig = threads.getPool(poolName);

            if (poolconfig != null) {
                pool = new UserThreadPool(
                    poolName,
                    poolconfig.getCoreSize(),
                    poolconfig.getMaximumSize(),

                    poolconfig.getQueueSize(),
                    poolconfig.getPriority(),

                    poolconfig.getKeepAlive());

            }
        }

        // Reached when no inbound pool is named or the named pool has no configuration. A
        // configured name is kept, and the defaults follow the argument order above: core 3,
        // maximum 10, queue 20, priority 9, keep alive 0.
        if (pool == null) {
            // use some suitable defaults
            if(poolName == null){
               poolName = INBOUND_POOL_NAME;
            }
            pool = new UserThreadPool(
                poolName,
                3,
                10,
                20,
                9,
                0L);
        }

        // Set in both branches, so a rejected inbound task always goes to the caller-runs policy.
        pool.setRejectionHandler(new ThreadService.CallerRunsRejectionPolicy());
        addPool(pool);

        return pool;
    }

    @Override
    public ThreadPool createInboundPool(String name) throws APIException {
        throw new APIException(
            "Named inbound thread pool " + name + " can not be created in a non server environment");
    }

	@Override
	BackgroundThreadPool createBackgroundPool() throws APIException {
		BackgroundThreadPool pool = new BackgroundThreadPool("BackgroundThreadPool", 2);
		addPool(pool);
		return pool;
	}

}
