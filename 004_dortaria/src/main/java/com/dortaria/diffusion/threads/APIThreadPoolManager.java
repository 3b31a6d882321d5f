/*
 * Builds the API thread pools from the threads configuration, using built-in sizes when no inbound
 * pool is named or the named pool has no config entry. createInboundPool and createBackgroundPool
 * each register their pool through addPool from ThreadPoolManager. createInboundThreadPool repeats
 * the same configuration lookup but returns an ExecutionPoolImpl without registering it.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPoolImpl;
import com.dortaria.diffusion.util.concurrent.threads.HandleInboundQueueFull;

public final class APIThreadPoolManager extends ThreadPoolManager {

    private final static String INBOUND_POOL_NAME = "InboundThreadPool";

    private static final int DEFAULT_QUEUE_SIZE = 10000;
    private static final int DEFAULT_CORE_SIZE = 3;

    /* 
    ** Create the inbound pool
    */
    @Override
    protected ThreadPool createInboundPool() throws APIException {

        ThreadPool result = null;

        ThreadsConfig poolsConfig = ConfigManager.getConfig().getThreads();

        String inboundPool = poolsConfig.getInboundPool();

        if( inboundPool != null ) {
            ThreadPoolConfig poolConfig = poolsConfig.getPool( inboundPool );

            if( poolConfig != null ) {
                // Core and maximum both take the configured size, so the pool stays at a fixed
                // size, with a keep alive of 0.
                result = FastThreadPool.create( inboundPool, poolConfig.getSize(), poolConfig.getSize(), poolConfig.getQueueSize(), 0L );
            }
        }

        // A null result covers two cases: no name was configured, or the name has no pool config.
        // In the second case the configured name is kept with the default sizes of 3 threads and a
        // queue of 10000.
        if( result == null ) {
            if( inboundPool == null ) {
                inboundPool = INBOUND_POOL_NAME;
            }
            result = FastThreadPool.create( inboundPool, DEFAULT_CORE_SIZE, DEFAULT_CORE_SIZE, DEFAULT_QUEUE_SIZE, 0L );
        }

        // This replaces whatever rejection handler the pool was created with, in both the
        // configured and default branches.
        result.setRejectionHandler( new ThreadService.CallerRunsRejectionPolicy() );

        addPool( result );

        return result;
    }

    /* 
    ** Create the background pool
    */
    @Override
    protected BackgroundThreadPool createBackgroundPool() throws APIException {
        /* Set 2 threads in the pool */
        BackgroundThreadPool result = new BackgroundThreadPool(
                "BackgroundThreadPool", 2 );
        addPool( result );
        return result;
    }

    /**
     * Only size and queue size come from the configuration. Keep alive is not used, and the name is always "Client Input". Without a matching config, the pool has 3
     * threads and a queue of 10000.
     */
    public static ExecutionPoolImpl createInboundThreadPool() {
        int size = DEFAULT_CORE_SIZE;
        int inputQueueSize = DEFAULT_QUEUE_SIZE;
        final ThreadsConfig configuration = ConfigManager.getConfig().getThreads();
        final String configuredName = configuration.getInboundPool();
        if( configuredName != null ) {
            final ThreadPoolConfig pool = configuration.getPool( configuredName );
            if( pool != null ) {
                size = pool.getSize();
                inputQueueSize = pool.getQueueSize();
            }
        }
        // Unlike createInboundPool, this pool is not passed to addPool, and a full queue is
        // handled by HandleInboundQueueFull.INSTANCE instead of a rejection handler.
        return new ExecutionPoolImpl( "Client Input", size, inputQueueSize, HandleInboundQueueFull.INSTANCE );
    }
}
