package com.dortaria.diffusion.replication.streams;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;

/**
 * The client session interface used by the Replication Streams.
 *
 */
public interface ReplicationSession {

    /**
     * The {@link ReplicationStreamRouting} providing the list of outbound
     * streams to which the recipient should forward the replicated messages.
     */
    ReplicationStreamRouting getReplicationStreamRouting();

    /**
     * The {@link ClusterMember} of the currently established connection to the
     * replication session.
     */
    ClusterMember getEstablishingClusterMember();
}
