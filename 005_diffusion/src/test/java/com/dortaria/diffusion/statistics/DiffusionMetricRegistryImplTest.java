/*
 * Registers two metric maps in turn for the same single entity and checks that the index by class
 * then holds only the second map's names.
 */
package com.dortaria.diffusion.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The index of metric names by entity class.
 */
class DiffusionMetricRegistryImplTest {

    @Test
    void theSoleEntityOfAClassReRegisteredWithOtherMetricsIsIndexedWithTheNewNames() {
        final DiffusionMetricRegistryImpl registry = new DiffusionMetricRegistryImpl();
        final MeasuredEntityName entity = MeasuredEntityName.createMeasuredEntityName("server");

        registry.addLongMetrics(entity, Map.of("sessions", () -> 1L));
        registry.addLongMetrics(entity, Map.of("topics", () -> 2L));

        // getFirst takes the sole entity's names, and Set.copyOf makes the comparison ignore
        // order.
        assertEquals(Set.of("topics"), Set.copyOf(registry.getMeasuredEntityNamesByClass("server").getFirst()));
    }
}
