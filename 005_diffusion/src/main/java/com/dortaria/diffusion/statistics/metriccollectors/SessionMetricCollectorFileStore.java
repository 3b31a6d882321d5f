package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * Persistence service to store changes of metric collectors for restore between server restarts.
 */
public interface SessionMetricCollectorFileStore
        extends SerialisedObjectFileStore<Metrics.SessionMetricCollector> {

}
