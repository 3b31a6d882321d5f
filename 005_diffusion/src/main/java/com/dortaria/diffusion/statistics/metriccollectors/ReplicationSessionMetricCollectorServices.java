package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * Interfaces for both a SessionMetricCollectorServices, and the operations
 * needed for serialised object replication.
 */
public interface ReplicationSessionMetricCollectorServices
        extends SessionMetricCollectorServices, SerialisedObjectClusterServices {
}
