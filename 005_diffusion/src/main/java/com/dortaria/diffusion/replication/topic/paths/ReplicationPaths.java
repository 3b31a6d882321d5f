package com.dortaria.diffusion.replication.topic.paths;

/**
 * Configured paths for replication.
 */
public interface ReplicationPaths {

    /**
     * See if a path should be replicated.
     *
     * @param path the path to test
     *
     * @return {@code true} if this path should be replicated
     */
    boolean isReplicated(String path);
}
