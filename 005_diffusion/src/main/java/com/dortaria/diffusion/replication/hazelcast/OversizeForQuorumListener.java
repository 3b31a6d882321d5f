package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ClusterService;
import org.picocontainer.Startable;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Warns when the cluster reaches twice the configured quorum size.
 *
 */
public final class OversizeForQuorumListener implements ClusterService.ClusterMembershipListener, Startable {
    private static final Logger LOG = I18nLogger.getLogger(OversizeForQuorumListener.class);

    private final ClusterService clusterService;
    private final int quorumSize;

    @GuardedBy("this")
    private int clusterSize = 0;

    @GuardedBy("this")
    private boolean warned = false;

    /**
     * Constructor
     *
     * @param replicationConfig the replication configuration that supplies the quorum.
     * @param clusterService    the cluster service to listen to
     */
    public OversizeForQuorumListener(
        ReplicationConfig replicationConfig,
        ClusterService clusterService) {
        this.quorumSize = replicationConfig.getQuorum();
        this.clusterService = clusterService;
    }

    @Override
    public void start() {
        // A quorum of 0 means no quorum. Listening then would give a threshold of 0 and a warning
        // on every join.
        if (quorumSize != 0) {
            clusterService.addMembershipListener(this);
        }
    }

    @Override
    public void stop() {
        // ESCA-JAVA0025: Nothing to do
    }

    @Override
    public synchronized void onMemberJoin(ClusterMember clusterMember) {
        int newSize = clusterSize + 1;
        // With a quorum of 2 the threshold is 4. A warning is logged on every join while the size
        // is 4 or more, so at 4, 5 and so on.
        if (newSize >= 2 * quorumSize) {
            // Log each time cluster becomes oversize for quorum
            LOG.warn("QUORUM_CLUSTER_OVERSIZE", newSize, 2 * quorumSize);
            warned = true;
        }
        clusterSize = newSize;
    }

    @Override
    public synchronized void onMemberLeave(ClusterMember clusterMember) {
        int newSize = clusterSize - 1;
        // Only one info message is logged per oversize period: the first time the size drops below
        // the threshold after a warning.
        if (warned && newSize < 2 * quorumSize) {
            // We have returned to normal size
            LOG.info("QUORUM_CLUSTER_INSIZE");
            warned = false;
        }
        clusterSize = newSize;
    }
}
