/*
 * Checks that RoundRobinLoadBalancer keeps cycling through the end points after its internal
 * counter passes Integer.MAX_VALUE. The binding offers a fixed list of three end points, all of
 * them available.
 */
package com.dortaria.diffusion.loadbalancing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Selection by a long-running balancer.
 */
class RoundRobinLoadBalancerTest {

    @Test
    void selectionGoesOnOnceTheCounterWraps() throws Exception {
        final List<String> endPoints = Arrays.asList("a", "b", "c");
        final LoadBalancingStrategy.EndPointBinding<String> binding =
                new LoadBalancingStrategy.EndPointBinding<String>() {
                    @Override
                    public List<String> getAvailableEndPoints() {
                        return endPoints;
                    }

                    @Override
                    public boolean isAvailable(String endPoint) {
                        return endPoints.contains(endPoint);
                    }

                    @Override
                    public long lastAddedTime() {
                        return 0;
                    }
                };
        final RoundRobinLoadBalancer<String> balancer = new RoundRobinLoadBalancer<String>();
        // Stands for about two billion earlier selections.
        final Field counter = RoundRobinLoadBalancer.class.getDeclaredField("lastValue");
        counter.setAccessible(true);
        ((AtomicInteger) counter.get(balancer)).set(Integer.MAX_VALUE);

        // The expected order matches taking each counter value modulo 3 as a non-negative index:
        // MAX_VALUE gives 1, the wrapped MIN_VALUE also gives 1, then 2 and 0, so "b" comes twice.
        assertEquals("b", balancer.select(binding));
        assertEquals("b", balancer.select(binding));
        assertEquals("c", balancer.select(binding));
        assertEquals("a", balancer.select(binding));
    }
}
