package com.dortaria.diffusion.loadbalancing;

import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of sticky load balancers, divided into partitions selected by a partition key.
 *
 * Each partition holds a cascade of StickyLoadBalancers, created lazily, one per end point context. Each new
 * balancer delegates to the previous head of the cascade; the first one delegates to the raw load balancing
 * strategy.
 *
 * A periodic task finds the partition with the highest cumulative stale count and, if that count is positive,
 * resets the preferred end point of each of its balancers.
 *
 * @param <P> the type used for obtaining a partition number.
 * @param <E> the inner type of the end point surrrogate for server configuration.
 * @param <T> the type of end points
 */
@Immutable
public final class StickyLoadBalancerPool <P, E, T> implements Periodic{

    private static final Logger LOG = LoggerFactory.getLogger(StickyLoadBalancerPool.class);
    private static final long DEFAULT_RESET_PERIOD = 60000L;

    private final TimeSource timeSource;
    private final List<Cascade<E, T>> partitions;
    private final int partitionCount;
    private final long rebalancePeriodMillis;

    /**
     * Create a sticky pool with default partition size and re-centre times, reading system properties
     * com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool.partitionCount and
     * com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool.resetPeriod.
     *
     * @param rawLoadBalancing the underlying baseline load balancing algorithm behind each partition's cascade.
     * @param timeSource the time source to be used by all StickyLoadBalancers in the pool.
     */
    public StickyLoadBalancerPool(final LoadBalancingStrategy<T> rawLoadBalancing, final TimeSource timeSource) {
        // Defaults to 31 partitions and a 60000 ms reset period when the system properties are
        // absent.
        this(rawLoadBalancing,
             timeSource,
             Integer.getInteger(StickyLoadBalancerPool.class.getName() + ".partitionCount", 31),
             Long.getLong(StickyLoadBalancerPool.class.getName() + ".resetPeriod", DEFAULT_RESET_PERIOD));
    }

    StickyLoadBalancerPool(
        final LoadBalancingStrategy<T> rawLoadBalancing,
        final TimeSource timeSource,
        final int partitionCount,
        final long rebalancePeriodMillis) {

        // At least one partition is required, because intToPartition takes a modulo by this count.
        if (partitionCount < 1) {
            throw new IllegalArgumentException("partitionCount not postive [" + partitionCount + "]");
        }

        this.timeSource = timeSource;
        this.partitionCount = partitionCount;
        this.rebalancePeriodMillis = rebalancePeriodMillis;

        partitions = new ArrayList<>(partitionCount);
        for (int i = 0; i < partitionCount; i++) {
            partitions.add(new Cascade<E, T>(rawLoadBalancing, i));
        }
    }

    /**
     * Callers pass a non-negative value, so the result is always in 0..partitionCount-1.
     */
    private int intToPartition(final int i) {
        return i % partitionCount;
    }

    /**
     * Get a load balancer appropriate for the supplied partition key and client address.
     *
     * @param partitionKey used to assign a view to the partition's restricted entries. Typically the partition name.
     * @param endpointContext used as a key to the respective sticky load balancer, so that the same algorithm can
     * be shared by different clients to the same end point.
     *
     * @return the head end of the balancers for the named partition.
     */
    public LoadBalancingStrategy<T> get(final P partitionKey, final E endpointContext) {
        // Clears the sign bit so negative hash codes still give a valid index. For example, -1
        // becomes 2147483647, which is partition 1 of 31. Equal keys always share a partition.
        final int partitionIndex = intToPartition(partitionKey.hashCode() & 0x7FFFFFFF);
        final Cascade<E, T> partition = partitions.get(partitionIndex);
        return partition.get(endpointContext, timeSource);
    }

    private void rebalance() {
        // Collections.max keeps the first maximum, so ties go to the lower-numbered partition.
        // Counts are read without locking and can change during the scan.
        final Cascade<E, T> mostStale = Collections.max(
            partitions, new Comparator<Cascade<E, T>>() {

            @Override
            public int compare(final Cascade<E, T> o1, final Cascade<E, T> o2) {
                final int countA = o1.cumulativeStaleCount();
                final int countB = o2.cumulativeStaleCount();
                if (countA < countB) {
                    return -1;
                } else if (countA > countB) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // This is read again, so it may differ from the value used when comparing.
        final int staleCount = mostStale.cumulativeStaleCount();
        // At most one partition is reset per period, and only if at least one of its balancers has
        // seen a newer end point.
        if (staleCount > 0) {
            LOG.debug("Rebalancing {}", mostStale);
            mostStale.reset();
        }

    }

    @Override
    public Pair<Long, Runnable> getPeriodicTask() {
        // Pair order is the period in milliseconds, then the task.
        return Pair.of(rebalancePeriodMillis, (Runnable) new Runnable() {

            @Override
            public void run() {
                rebalance();
            }
        });
    }

    @Override
    public String toString() {
        // The capacity is only an estimate of about 20 characters per partition.
        final StringBuilder sb = new StringBuilder(partitionCount * 20);
        sb.append(getClass().getSimpleName()).append('(');
        boolean separator = false;
        for (final Cascade<E, T> partition : partitions) {
            if (separator) {
                sb.append('|');
            }
            sb.append(partition);
            separator = true;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * A set of sticky-load balancers with a common baseline algorithm.
     *
     * @param <E> the inner type of the end point surrrogate for server configuration.
     * @param <T> the type of end points
     */
    @ThreadSafe
    private static final class Cascade<E, T> {

        /**
         * Each update replaces the whole State through compare-and-set. Balancers are added and
         * never removed.
         */
        private final AtomicReference<State<E, T>> state;
        private final int partitionNumber;

        @Immutable
        private static final class State<K, T> {

            private final Map<K, StickyLoadBalancer<T>> balancers;
            private final LoadBalancingStrategy<T> head;

            /**
             * Initialize this balancer tree with the baseline algorithm as head.
             */
            State(final LoadBalancingStrategy<T> rawBalancer) {
                // A fresh partition has no sticky balancers, and callers get the raw strategy
                // until a context is added.
                this.balancers = Collections.emptyMap();
                this.head = rawBalancer;
            }

            /**
             * Extend the balancer tree with the new sticky load balancer,
             */
            State(final State<K, T> previous, final K context, final TimeSource timeSource) {
                // Copies the map so earlier States stay unchanged for threads still reading them.
                balancers = new HashMap<>(previous.balancers.size() + 1);
                balancers.putAll(previous.balancers);

                // The new balancer's first choice goes through the previous head, so new contexts
                // in a partition tend to pick the end point the earlier ones stick to.
                final StickyLoadBalancer<T> newHead = new StickyLoadBalancer<>(previous.head, timeSource);
                balancers.put(context, newHead);
                head = newHead;
            }

            int cumulativeStaleCount() {
                int result = 0;
                for (final StickyLoadBalancer<T> b: balancers.values()) {
                    result += b.getStaleCount();
                }
                return result;
            }

            public void reset() {
                for (final StickyLoadBalancer<T> balancer: balancers.values()) {
                    balancer.reset();
                }
            }
        }

        Cascade(final LoadBalancingStrategy<T> rawBalancer, final int partitionNumber) {
            this.partitionNumber = partitionNumber;
            this.state = new AtomicReference<>(new State<E, T>(rawBalancer));
        }

        /**
         * Get (or possibly create) a sticky load balancer for the given context.
         *
         * @return the head end of the sticky balancing scheme, which may delegate up the cascade to the root shared
         * by the cascade itself.
         */
        LoadBalancingStrategy<T> get(final E context, final TimeSource timeSource) {
            // If another thread installed a State first, the loop retries and looks the context up
            // again, so each context gets one balancer.
            while (true) {
                final State<E, T> previous = state.get();
                final LoadBalancingStrategy<T> existing = previous.balancers.get(context);
                if (existing != null) {
                    return existing;
                }
                final State<E, T> newState = new State<>(previous, context, timeSource);
                if (state.compareAndSet(previous, newState)) {
                    // The balancer just created is the new head and belongs to this context.
                    return newState.head;
                }
            }
        }

        /**
         * Sum of the stale counts of the balancers in this cascade.
         */
        int cumulativeStaleCount() {
            return state.get().cumulativeStaleCount();
        }

        /**
         * Reset the preferred state for this cascade.
         */
        void reset() {
            state.get().reset();
        }

        @Override
        public String toString() {
            return "partition " + partitionNumber + ", staleCount=" + cumulativeStaleCount();
        }
    }
}
