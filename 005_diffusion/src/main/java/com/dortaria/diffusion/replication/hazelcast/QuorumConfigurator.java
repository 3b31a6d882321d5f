package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.SplitBrainProtectionConfig;
import com.hazelcast.config.SplitBrainProtectionListenerConfig;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionListener;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionOn;
import com.dortaria.diffusion.api.config.ReplicationConfig;

/**
 * Register the configurators to deal with Split Brain handling. This is where HZ settings are added
 * to prevent split brain.
 *
 */
public final class QuorumConfigurator implements HazelcastConfigurator {

    /**
     * Name of the split brain protection.
     */
    public static final String DIFFUSION_QUORUM_NAME = "diffusion.quorum";

    private final ReplicationConfig replicationConfig;
    private final SplitBrainProtectionListener quorumListener;

    /**
     * Constructor.
     *
     * @param replicationConfig
     *              the replication configuration that includes the quorum
     * @param quorumListener
     *              the listener informed of split brain protection events.
     */
    public QuorumConfigurator(ReplicationConfig replicationConfig, SplitBrainProtectionListener quorumListener) {
        this.replicationConfig = replicationConfig;
        this.quorumListener = quorumListener;
    }

    @Override
    public void configureNode(Config config) {
        final int quorum = replicationConfig.getQuorum();

        // Split brain protection is only configured when a quorum is set
        if (quorum != 0) {
            // The minimum cluster size equals the quorum. Only reads are protected, so writes
            // still go through when the cluster is below quorum.
            SplitBrainProtectionConfig quorumConfig = new SplitBrainProtectionConfig()
                .setEnabled(true)
                .setName(DIFFUSION_QUORUM_NAME)
                .setMinimumClusterSize(quorum)
                .setProtectOn(SplitBrainProtectionOn.READ)
                .addListenerConfig(new SplitBrainProtectionListenerConfig(quorumListener));

            config.addSplitBrainProtectionConfig(quorumConfig);
        }
    }
}
