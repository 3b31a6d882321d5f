package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.clustering.ClusterMember;

/**
 * Routing functions for clustering.
 *
 */
public interface ClusterRouting {

    /**
     * @param path the path of the object.
     * @return the cluster member that owns the path.
     */
    public ClusterMember routeToPathOwner(String path);

    /**
     * @param partitionId the partition to return an owner for.
     * @return the cluster member that is the owner of the given partition.
     */
    public ClusterMember partitionIdToClusterMember(int partitionId);
}
