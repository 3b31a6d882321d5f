package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * Interfaces for both a TopicMetricCollectorServices, and the operations
 * needed for serialised object replication.
 */
public interface ReplicationTopicMetricCollectorServices
        extends TopicMetricCollectorServices, SerialisedObjectClusterServices {
}
