package com.dortaria.diffusion.loadbalancing;

import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Load balancer that favours a preferred end point while it stays available.
 * @param <T> application
 */
@ThreadSafe
public class StickyLoadBalancer<T> implements LoadBalancingStrategy<T> {

    /**
     * Delegate for the raw load balancing if cannot be satisfied.
     */
    private final LoadBalancingStrategy<T> delegate;

    /**
     * Currently preferred value.
     */
    private volatile Pair<T, Long> preferred;

    /**
     * Number of times that a newer add has occurred than preferred time was set.
     */
    private final AtomicInteger staleCount = new AtomicInteger();

    /**
     * @param delegate for the raw load balancing if cannot be satisfied
     */
    public StickyLoadBalancer(final LoadBalancingStrategy<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T select(EndPointBinding<T> endPoints) {
        // The volatile field is read once so that the availability check and the return use the
        // same pair.
        final Pair<T, Long> p = preferred;
        if (p != null && endPoints.isAvailable(p.getFirst())) {
            // Can satisfy
            if (endPoints.lastAddedTime() > p.getSecond()) {
                staleCount.incrementAndGet();
            }
            return p.getFirst();
        }

        final T result = delegate.select(endPoints);
        // On null the preference stays null or unavailable, so the next call asks the delegate
        // again.
        if (result != null) {
            // Assign a new preferred
            preferred = Pair.of(result, SystemTime.currentTimeMillis());
            staleCount.set(0);
        }
        return result;
    }

    /**
     * Reset the preferred balancing, forcing a new delegate balance away from {@link #preferred}.
     */
    void reset() {
        // The next select goes to the delegate. staleCount is zeroed only when that assigns a new
        // preference.
        preferred = null;
    }

    /**
     * @return number of times a stale value has been returned.
     */
    int getStaleCount() {
        return staleCount.get();
    }
}
