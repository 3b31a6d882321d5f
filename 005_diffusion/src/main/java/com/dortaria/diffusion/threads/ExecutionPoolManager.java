/*
 * Creates named inbound execution pools on first request and caches them by name under the object
 * lock, so each name yields one pool for the manager's life. Each pool's threads carry timeout
 * wheels: their drain tasks are scheduled on the shared background executor after the pool starts,
 * and are cancelled before the pool stops on dispose.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPoolImpl;
import com.dortaria.diffusion.util.concurrent.threads.HandleInboundQueueFull;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import org.picocontainer.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link ExecutionPool} manager for obtaining named inbound threads pools.
 *
 */
@ThreadSafe
public final class ExecutionPoolManager implements Disposable {

    @GuardedBy("this")
    private final Map<String, ExecutionPoolImpl> pools = new HashMap<>();
    private final ThreadsConfig configuration;
    private final ScheduledExecutorService backgroundExecutor;

    public ExecutionPoolManager(
        ThreadsConfig configuration,
        BackgroundThreadPoolImpl backgroundThreadPool) {
        this.configuration = configuration;
        backgroundExecutor = backgroundThreadPool.getScheduledExecutorService();
    }

    public synchronized ExecutionPool getInboundThreadPool(String name) {
        ExecutionPool existing = pools.get(name);
        if (existing != null) {
            return existing;
        }

        // An undefined name throws IllegalStateException and caches nothing, so every later call
        // with that name throws again.
        ThreadPoolConfig poolConfiguration = configuration.getPool(name);
        if (poolConfiguration == null) {
            throw new IllegalStateException("Inbound pool " + name + " not defined");
        }

        // The thread factory is given TimeoutWheelThread::new, and the casts in the forEachThread
        // lambdas here and in dispose depend on that.
        ExecutionPoolImpl pool =
            new ExecutionPoolImpl(
                new ThreadFactoryImpl(name, TimeoutWheelThread::new),
                poolConfiguration.getSize(),
                poolConfiguration.getQueueSize(),
                HandleInboundQueueFull.INSTANCE);

        pools.put(name, pool);
        pool.start();
        // Each thread's wheel drainer runs on the background executor and receives the executor e
        // that forEachThread pairs with that thread.
        pool.forEachThread((e, t) -> ((TimeoutWheelThread) t).postStart(backgroundExecutor, e));
        return pool;
    }

    @Override
    public synchronized void dispose() {
        for (ExecutionPoolImpl pool : pools.values()) {
            // Drain tasks are cancelled before the pool stops, so the background executor no
            // longer drains wheels whose threads are gone.
            pool.forEachThread((e, t) -> ((TimeoutWheelThread) t).preStop());
            pool.stop();
        }

        pools.clear();
    }
}
