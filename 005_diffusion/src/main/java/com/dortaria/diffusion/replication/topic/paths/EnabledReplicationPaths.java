/*
 * Chooses one path rule from the topic replication configuration at construction and hands every
 * isReplicated call to it.
 */
package com.dortaria.diffusion.replication.topic.paths;

import com.dortaria.diffusion.api.config.TopicReplicationConfig;

import java.util.Set;

/**
 * Enable replication for include and exclude lists.
 */
public final class EnabledReplicationPaths implements ReplicationPaths {

    private final ReplicationPaths replicationPaths;

    /**
     * Constructor.
     *
     * @param topicReplicationConfig the topic replication configuration
     */
    public EnabledReplicationPaths(TopicReplicationConfig topicReplicationConfig) {
        final Set<String> excludedPaths = topicReplicationConfig.getExcludedPaths();
        final Set<String> includedPaths = topicReplicationConfig.getIncludedPaths();

        // Exclusions take precedence. When both sets are non-empty, the included paths are ignored
        // and only the exclusions apply.
        if (!excludedPaths.isEmpty()) {
            replicationPaths = new ExclusiveReplicationPaths(excludedPaths);
        }
        else if (!includedPaths.isEmpty()) {
            replicationPaths = new InclusiveReplicationPaths(includedPaths);
        }
        else {
            // With both sets empty, every path is replicated.
            replicationPaths = path -> true;
        }
    }

    @Override
    public boolean isReplicated(String path) {
        return replicationPaths.isReplicated(path);
    }
}
