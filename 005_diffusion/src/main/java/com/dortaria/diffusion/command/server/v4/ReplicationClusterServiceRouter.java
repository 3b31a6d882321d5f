package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;

/**
 * A {@link ServiceRouter} that routes the common cluster commands (security,
 * system authentication, topic views, metric collectors and remote servers) to
 * the owner of partition 0 and handles all other commands locally.
 */
public final class ReplicationClusterServiceRouter extends AbstractClusterServiceRouter {

    /**
     * Adds no handlers of its own, so only the common partition-0 services are routed remotely.
     */
    public ReplicationClusterServiceRouter(DispatchToPartitionOwner partitionOwnerDispatcher) {
        super(partitionOwnerDispatcher);
    }

}
