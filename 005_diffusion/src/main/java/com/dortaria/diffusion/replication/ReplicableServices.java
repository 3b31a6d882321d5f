package com.dortaria.diffusion.replication;

/**
 * Services needed to replicate and recover diffusion objects from the cluster.
 *
 * <p>All operations require the caller to be the current partition 0 owner.
 */
public interface ReplicableServices {

    /**
     * Remove a local representation.
     * <p>
     * This will cause the removal of any local representation e.g. topic.
     *
     * @param name the name of object to remove locally
     */
    public void removeLocal(String name);
}
