package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * File store of topic metric collectors.
 */
public interface TopicMetricCollectorFileStore
    extends SerialisedObjectFileStore<Metrics.TopicMetricCollector> {
}
