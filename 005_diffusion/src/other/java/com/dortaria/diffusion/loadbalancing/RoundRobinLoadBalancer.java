package com.dortaria.diffusion.loadbalancing;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Gets targets in round robin fashion.
 * @param <T> application
 */
@ThreadSafe
public final class RoundRobinLoadBalancer<T> implements LoadBalancingStrategy<T> {

    /**
     * The counter is shared by all threads. getAndIncrement gives each call its own index, and
     * once the counter overflows to a negative value floorMod keeps the index within 0..size-1.
     */
    private final AtomicInteger lastValue = new AtomicInteger();

    @Override
    public T select(final EndPointBinding<T> binding) {
        // It's not a problem to get stale data, only data that isn't relevant
        // at any point in time, such as 5 listener configurations.
        // Efficiency here is important.
        final List<T> endPoints = binding.getAvailableEndPoints();
        // Null means nothing is available. StickyLoadBalancer then keeps no preference.
        if (endPoints.isEmpty()) {
            return null;
        }
        // floorMod keeps the index valid once the counter wraps negative
        return endPoints.get(Math.floorMod(lastValue.getAndIncrement(), endPoints.size()));
    }

}
