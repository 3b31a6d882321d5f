/*
 * Attaches a fixed list of registry listeners on start, each one first receiving every current
 * registration, and detaches them on stop.
 */
package com.dortaria.diffusion.statistics;

import org.picocontainer.Startable;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Service class for registering metric listeners.
 *
 */
@Immutable
public class MetricRegistryListenerService implements Startable {

    private final DiffusionMetricRegistry metricRegistry;

    private final List<DiffusionMetricRegistry.Listener> listeners;

    /**
     * Constructor.
     *
     * @param metricRegistry registry
     * @param listeners listeners.
     */
    public MetricRegistryListenerService(
            DiffusionMetricRegistry metricRegistry,
            List<DiffusionMetricRegistry.Listener> listeners) {

        this.metricRegistry = metricRegistry;
        this.listeners = listeners;
    }

    @Override
    public void start() {
        // Listeners are added in list order, so earlier ones receive their replay of existing
        // registrations first.
        for (DiffusionMetricRegistry.Listener listener : listeners) {
            metricRegistry.addListener(listener);
        }
    }

    @Override
    public void stop() {
        // Removal stops further notifications but sends no removal events for registrations
        // already seen.
        for (DiffusionMetricRegistry.Listener listener : listeners) {
            metricRegistry.removeListener(listener);
        }
    }
}
