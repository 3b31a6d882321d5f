/*
 * Selects end points in turn, sharing one atomic counter across concurrent callers.
 */
package com.dortaria.diffusion.loadbalancing;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Simple thread-safe round-robin load balancer.
 *
 * @param <T> the type of the end points.
 */
@ThreadSafe
public final class RoundRobinLoadBalancer<T> implements LoadBalancingStrategy<T> {

    private final AtomicInteger lastValue = new AtomicInteger();


    @Override
    public T select(final EndPointBinding<T> binding) {
        final List<T> endPoints = binding.getAvailableEndPoints();
        if (endPoints.isEmpty()) {
            return null;
        }
        // floorMod keeps the index valid after the counter wraps negative: counter -1 with 3 end
        // points gives index 2.
        return endPoints.get(Math.floorMod(lastValue.getAndIncrement(), endPoints.size()));
    }
}
