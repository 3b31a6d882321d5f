package com.dortaria.diffusion.loadbalancing;

import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of shared {@link StickyLoadBalancer}, updating on a periodic basis to allow re balancing after e.g. when
 * server members are added to a cluster.
 * @param <P> to load balance against
 * @param <E> for context of balancing
 * @param <T> balance application
 */
@Immutable
public final class StickyLoadBalancerPool<P, E, T> implements Periodic {

    private static final Logger LOG = LoggerFactory.getLogger(StickyLoadBalancerPool.class);

    /**
     * Balancers partitioned for optimal concurrency.
     */
    private final List<Cascade<E, T>> partitions;

    /**
     * Number of partitions used.
     */
    private final int partitionCount;

    /**
     * Tick period for rebalancing.
     */
    private final long rebalancePeriodMillis;

    /**
     * The strategy.
     */
    private final LoadBalancingStrategy<T> rawLoadBalancing;

    /**
     * 1 minute default.
     */
    private static final long DEFAULT_RESET_PERIOD = 60 * 1000L;

    /**
     * Constructor.
     * @param rawLoadBalancing for future balancing if existing preferred result no longer available.
     */
    public StickyLoadBalancerPool(final LoadBalancingStrategy<T> rawLoadBalancing) {
        // Defaults are 31 partitions and a 60000 ms reset period. Each can be overridden by a
        // system property named after this class.
        this(rawLoadBalancing,
                ConfigurationUtils.getIntegerSystemProperty(StickyLoadBalancerPool.class.getName() + ".partitionCount",
                        31),
                ConfigurationUtils.getLongSystemProperty(
                        StickyLoadBalancerPool.class.getName() + ".resetPeriod",
                        DEFAULT_RESET_PERIOD));
    }

    /**
     * Constructor, partition with the given count.
     * @param rawLoadBalancing for balancing when no preferred result is available
     * @param partitionCount expected usage count number of partitions, ideally a prime count
     * @param rebalancePeriodMillis to perform rebalancing
     */
    StickyLoadBalancerPool(
            final LoadBalancingStrategy<T> rawLoadBalancing,
            final int partitionCount,
            final long rebalancePeriodMillis) {
        // A count below 1 would make intToPartition divide by zero.
        if (partitionCount < 1) {
            throw new IllegalArgumentException("partitionCount not postive [" + partitionCount + "]");
        }
        this.partitionCount = partitionCount;
        this.rebalancePeriodMillis = rebalancePeriodMillis;
        partitions = new ArrayList<>(partitionCount);
        this.rawLoadBalancing = rawLoadBalancing;
        for (int i = 0; i < partitionCount; ++i) {
            // Every partition starts with the raw strategy as its head.
            partitions.add(new Cascade<>(rawLoadBalancing, i));
        }
    }

    private int intToPartition(int i) {
        // Callers pass a non-negative value, so the result is in 0..partitionCount-1.
        return i % partitionCount;
    }

    /**
     * Retrieval of sticky load balancing delegate.
     * @param principal for principal based hash on a partitioned basis
     * @param endpointContext context of the balancing within the partition
     * @return sticky load balancer.
     */
    public LoadBalancingStrategy<T> get(final P principal, final E endpointContext) {
        // Masking clears the sign bit. For example, a hashCode of -7 becomes 2147483641, which is
        // partition 26 of 31. A null principal throws here.
        final int p = intToPartition(principal.hashCode() & Integer.MAX_VALUE);
        final Cascade<E, T> partition = partitions.get(p);
        return partition.get(endpointContext);
    }

    /**
     * Rebalance the partition with the highest stale count.
     */
    private void rebalance() {
        // Only the single most stale partition is reset per tick. On a tie, the earliest partition
        // in the list wins.
        final Cascade<E, T> mostStale = Collections.max(
                partitions,
                (o1, o2) -> {
                    final int a = o1.cumulativeStaleCount();
                    final int b = o2.cumulativeStaleCount();
                    return Integer.compare(a, b);
                });

        final int staleCount = mostStale.cumulativeStaleCount();
        // A zero maximum means no balancer has seen a newer end point, so nothing is reset.
        if (staleCount > 0) {
            LOG.debug("Rebalancing {}", mostStale);
            // Resetting clears preferences but not stale counts. Each balancer's count returns to
            // zero only when it assigns a new preference, so this partition can stay the most
            // stale until then.
            mostStale.reset();
        }
    }

    @Override
    public Pair<Long, Runnable> getPeriodicTask() {

        return Pair.of(rebalancePeriodMillis, (Runnable) this::rebalance);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(partitionCount * 20);
        sb.append(getClass().getSimpleName()).append('(');
        boolean separator = false;
        for (final Cascade<E, T> p : partitions) {
            if (separator) {
                sb.append('|');
            }
            sb.append(p);
            separator = true;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Represents the balancing state for a single partition key.
     * @param <E> entries for
     * @param <T> balancing target
     */
    @ThreadSafe
    private static final class Cascade<E, T> {

        /**
         * Current state of the cascade, under read/replace.
         */
        private final AtomicReference<State<E, T>> state;
        private final int partitionNumber;

        /**
         * Balancing state.
         * @param <K> entries for
         * @param <T> balancing target
         */
        @Immutable
        private static final class State<K, T> {

            /**
             * Shared state of the balancers associated with some {@link Cascade} partition.
             */
            private final Map<K, StickyLoadBalancer<T>> balancers;

            /**
             * Each cascade contains one or more components, a preference for
             * the current least stale balancing lot only.
             */
            private final LoadBalancingStrategy<T> head;

            /**
             * Constructor out of empty balancer.
             * @param rawBalancer always the raw parent delegate
             */
            State(final LoadBalancingStrategy<T> rawBalancer) {
                // The initial state has no sticky balancers; head is the raw strategy.
                this.balancers = Collections.emptyMap();
                head = rawBalancer;
            }

            /**
             * Constructor.
             * @param previous instance for copying
             * @param context for this balancing
             */
            State(State<K, T> previous, K context) {
                // Copy on write: a published state's map is never changed, so readers can use it
                // without locking.
                this.balancers = new HashMap<>(previous.balancers.size() + 1);
                this.balancers.putAll(previous.balancers);
                // Each new balancer delegates to the previous head. With contexts A then B, B
                // falls back to A's balancer and A falls back to the raw strategy. So B first
                // tries A's preferred end point before a fresh raw selection.
                StickyLoadBalancer<T> newHead = new StickyLoadBalancer<>(previous.head);
                balancers.put(context, newHead);
                head = newHead;
            }

            /**
             * @return cumulative stale count of this balancing partition.
             */
            int cumulativeStaleCount() {
                int result = 0;
                for (final StickyLoadBalancer<T> b : balancers.values()) {
                    result += b.getStaleCount();
                }
                return result;
            }


            /**
             * Reset the preferred selection of every balancer in this state.
             */
            public void reset() {
                // This resets every balancer in the chain. Each one's next select falls through
                // its delegates.
                for (StickyLoadBalancer<T> balancer : balancers.values()) {
                    balancer.reset();
                }
            }
        }

        /**
         * Constructor.
         * @param rawBalancer the raw delegate for the first state
         * @param partitionNumber index of this partition
         */
        Cascade(final LoadBalancingStrategy<T> rawBalancer, final int partitionNumber) {
            this.partitionNumber = partitionNumber;
            this.state = new AtomicReference<>(new State<>(rawBalancer));
        }

        /**
         * Access the preferred load {@link StickyLoadBalancer}.
         * @param context entries for
         * @return balancing delegate
         */
        LoadBalancingStrategy<T> get(final E context) {

            State<E, T> previous;
            State<E, T> newState;
            do {

                // If another thread publishes a state first, the compare-and-set fails and the
                // loop retries. If that thread added this same context, the fast path returns its
                // balancer, so each context gets exactly one balancer.
                previous = state.get();
                // Fast case short-cut
                final LoadBalancingStrategy<T> existing = previous.balancers.get(context);
                if (existing != null) {
                    return existing;
                }

                newState = new State<>(previous, context);
            } while (!state.compareAndSet(previous, newState));

            // The new head is the balancer just stored for this context.
            return newState.head;
        }


        /**
         * @return cumulative stale count of this balancing partition.
         */
        int cumulativeStaleCount() {
            return state.get().cumulativeStaleCount();
        }

        /**
         * Reset the preferred selection of every balancer in this partition.
         */
        void reset() {
            state.get().reset();
        }


        @Override
        public String toString() {
            return "partition " + partitionNumber + ", staleCount=" + cumulativeStaleCount();
        }
    }

    /**
     * @return delegate.
     */
    public LoadBalancingStrategy<T> getRawLoadBalancer() {
        return rawLoadBalancing;
    }
}
