package com.dortaria.diffusion.replication;

import net.jcip.annotations.Immutable;

/**
 * No-Op master service for use when replication is not enabled.
 *
 */
@Immutable
public final class DisabledMasterService implements MasterService {

    @Override
    public boolean isMaster() {
        // Never the master, so callers that act only on the master do nothing.
        return false;
    }

    @Override
    public int clusterSize() {
        // No cluster is joined, so the size is always zero.
        return 0;
    }

    @Override
    public void addClusterMemberListener(ClusterMemberListener listener) {
        // Ignore
    }
}
