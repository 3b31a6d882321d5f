package com.dortaria.diffusion.loadbalancing;

import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * A load balancing algorithm that keeps selecting the same end point for as long as it remains available. This
 * algorithm does not rebalance itself on creation of new end-points.
 *
 * @param <T> the type of the end points.
 */
@ThreadSafe
public class StickyLoadBalancer<T> implements LoadBalancingStrategy<T> {

    private final LoadBalancingStrategy<T> delegate;
    private final TimeSource timeSource;

    // end point and the timestamp of when it was first used
    private volatile Pair<T, Long> preferred;
    private final AtomicInteger staleCount = new AtomicInteger();

    /**
     * Create a new sticky load-balancer.
     *
     * @param delegate baseline load-balancer used to select from several otherwise identical end points.
     * @param timeSource used to timestamp the selection of the preferred end point.
     */
    public StickyLoadBalancer(final LoadBalancingStrategy<T> delegate, final TimeSource timeSource) {
        this.delegate = delegate;
        this.timeSource = timeSource;
    }

    @Override
    public T select(final EndPointBinding<T> endPoints) {
        // Reads the volatile field once, so the availability check and the returned end point come
        // from the same pair.
        Pair<T, Long> current = preferred;
        if (current == null || !endPoints.isAvailable(current.getFirst())) {
            // First check, or else no longer available
            T result = delegate.select(endPoints);
            // If the delegate finds nothing, the old preferred pair stays in place and the next
            // call checks it again.
            if (result != null) {
                // Store with reference time
                current = Pair.of(result, timeSource.currentTimeMillis());
                preferred = current;
                // A new preferred end point has a fresh timestamp, so earlier staleness no longer
                // applies.
                staleCount.set(0);
            }
            return result;
        } else {
            // This counts on every select, not once. For example, preferred at 1000 and last added
            // at 1500 means each call adds one until a new end point is chosen.
            if (endPoints.lastAddedTime() > current.getSecond()) {
                // A new end-point is available
                staleCount.incrementAndGet();
            }
            return current.getFirst();
        }
    }

    /**
     * Set the preferred state to null, which is the reset-state.
     */
    void reset() {
        // The next select delegates again. The stale count is cleared only when that new choice is
        // stored.
        preferred = null;
    }

    /**
     * @return the number of times the preferred reference time has been notified as stale.
     */
    int getStaleCount() {
        return staleCount.get();
    }
}
