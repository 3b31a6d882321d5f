package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.SelectorThreadPoolConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.NetworkStatisticsCollector;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import org.picocontainer.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link NetworkContextPool} implementation backed by a set of
 * {@link UnifiedSelector selector}s grouped together in pools (using
 * {@link UnifiedSelectorPoolImpl} instances).
 */
@ThreadSafe
public final class SelectorPoolManager implements NetworkContextPool, Disposable {

    private final SelectorThreadPoolsConfig config;
    private final UnifiedSelectorFactory selectorFactory;
    private final DirectByteBufferPool bufferPool;
    private final NetworkStatisticsCollector networkStatistics;

    /**
     * Both the pool map and allSelectors share this lock. dispose therefore sees every selector
     * that a completed createSelectorPool call has started.
     */
    @GuardedBy ("map")
    private final Map<String, UnifiedSelectorPoolImpl> map = new HashMap<>();
    @GuardedBy ("map")
    private final List<UnifiedSelector> allSelectors = new ArrayList<>();

    /**
     * getDefaultPool takes this lock and then the map lock inside createSelectorPool. No code
     * takes them in the reverse order.
     */
    @GuardedBy ("this")
    private UnifiedSelectorPoolImpl defaultSelectorPool;

    /**
     * Constructor.
     *
     * @param config the selector thread pool configuration
     * @param selectorFactory used to create {@link UnifiedSelector} instances
     */
    public SelectorPoolManager(
            SelectorThreadPoolsConfig config,
            UnifiedSelectorFactory selectorFactory,
            DirectByteBufferPool bufferPool,
            NetworkStatisticsCollector networkStatistics) {
        this.config = config;
        this.selectorFactory = selectorFactory;
        this.bufferPool = bufferPool;
        this.networkStatistics = networkStatistics;
    }

    /**
     * @return the default pool based on {@link
     * SelectorThreadPoolsConfig#getDefaultPool()} of in {@link #config}.
     *
     * @throws APIException if an I/O error occurs creating network selector
     */
    NetworkContextPool getDefaultPool() throws APIException {
        synchronized (this) {
            if (defaultSelectorPool == null) {
                // The default pool is created at most once. If creation throws, the field stays
                // null and the next call tries again.
                defaultSelectorPool = createSelectorPool(config.getDefaultPool());
            }
            return defaultSelectorPool;
        }
    }

    /**
     * Add a new pool of {@link UnifiedSelector unified selector}s.
     *
     * @param poolName as accessed by {@link #getDefaultPool()}
     * @return {@link UnifiedSelectorPoolImpl} with appropriately configured
     * {@link NetworkContext contexts}.
     * @throws APIException if an I/O error occurs creating network selector
     */
    UnifiedSelectorPoolImpl createSelectorPool(String poolName) throws APIException {
        synchronized (map) {
            UnifiedSelectorPoolImpl existing = map.get(poolName);
            // Asking again for a known name returns the same pool and creates no new selectors.
            if (existing != null) {
                return existing;
            }
            final SelectorThreadPoolConfig poolConfig = config.getPool(poolName);
            if (poolConfig == null) {
                throw new APIException("pool " + poolName + " has not been configured correctly");
            }
            final List<NetworkContext> selectors = new ArrayList<>();
            // A size of zero registers a pool whose next() throws ArithmeticException, because
            // floorMod gets a zero divisor.
            for (int i = 0; i < poolConfig.getSize(); i++) {
                // Threads are named per pool, e.g. pool "inbound" with size 2 gives "inbound
                // Thread_0" and "inbound Thread_1".
                UnifiedSelector selector = selectorFactory.createUnifiedSelector(poolName + " Thread_" + i);
                selector.start();
                selectors.add(new NetworkContext(selector, bufferPool, networkStatistics));
                // Each selector is recorded as soon as it starts. If a later iteration throws, the
                // pool is never registered, but dispose still stops the selectors already started.
                allSelectors.add(selector);
            }
            final UnifiedSelectorPoolImpl newPool = new UnifiedSelectorPoolImpl(selectors);
            map.put(poolName, newPool);
            return newPool;
        }
    }

    @Override
    public void dispose() {
        // allSelectors never shrinks so no need to iterate on a snapshot of the list
        synchronized (map) {
            // Holding the map lock while stopping blocks any new pool from being created partway
            // through disposal.
            allSelectors.forEach((UnifiedSelector s) -> s.stop(200_000L));
        }
    }

    /**
     * convenience method for white box tests
     *
     * @return number of pools
     */
    int numberOfPools() {
        synchronized (map) {
            return map.size();
        }
    }

    @Override
    public NetworkContext next() {
        try {
            return getDefaultPool().next();
        } catch (APIException e) {
            // next() cannot declare the checked APIException, so a failure to create the default
            // pool is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Simple round robin pool.
     */
    @ThreadSafe
    private static final class UnifiedSelectorPoolImpl implements NetworkContextPool {
        /**
         * The first call increments to 1, so with 3 selectors the order is index 1, 2, 0, 1, ...
         */
        private final AtomicInteger index = new AtomicInteger();
        private final NetworkContext[] selectors;

        UnifiedSelectorPoolImpl(List<NetworkContext> selectors) {
            // Copying into an array means later changes to the list do not affect this pool.
            this.selectors = selectors.toArray(new NetworkContext[0]);
        }

        @Override
        public NetworkContext next() {
            // floorMod keeps the index non-negative once the counter wraps
            return selectors[Math.floorMod(index.incrementAndGet(), selectors.length)];
        }
    }
}
