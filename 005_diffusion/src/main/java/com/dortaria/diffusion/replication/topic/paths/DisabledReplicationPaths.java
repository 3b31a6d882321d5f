/*
 * Reports that no topic path is replicated, whatever path is passed.
 */
package com.dortaria.diffusion.replication.topic.paths;

import net.jcip.annotations.Immutable;

/**
 * Disable replication.
 */
@Immutable
public final class DisabledReplicationPaths implements ReplicationPaths {

    @Override
    public boolean isReplicated(String topicPath) {
        return false;
    }
}
