package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.clustering.ClusterMember;

/**
 * Access information about the ports of remote members.
 *
 */
public interface RemoteEphemeralPorts {
    /**
     * The port for a remote member.
     *
     * @param clusterMember the remote member to get the port for
     * @return the remote port number
     */
    int getPort(ClusterMember clusterMember);
}
