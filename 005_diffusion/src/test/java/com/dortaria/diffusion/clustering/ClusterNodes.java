package com.dortaria.diffusion.clustering;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistryImpl;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.replication.hazelcast.SessionReplicationSerialisersConfigurator;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.UUID;

/**
 * Hazelcast nodes on loopback for the cluster tests, configured with the serialisers of session
 * replication as the server configures its node.
 */
public final class ClusterNodes {

    private ClusterNodes() {
    }

    /**
     * A node of a new cluster of its own, on the first free port from the given one.
     */
    public static HazelcastInstance node(String clusterName, int port) {
        final Config config = new Config();
        config.setClusterName(clusterName + "-" + UUID.randomUUID());
        config.setProperty("hazelcast.logging.type", "none");
        config.getNetworkConfig().setPort(port).setPortAutoIncrement(true);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getAutoDetectionConfig().setEnabled(false);
        config.getMemberAttributeConfig().setAttribute(HazelcastClusterMember.ID_ATTRIBUTE, UUID.randomUUID().toString());
        new SessionReplicationSerialisersConfigurator(new ServerTopicSelectorParserImpl(new SimpleCache<>()))
            .configureNode(config);
        return Hazelcast.newHazelcastInstance(config);
    }

    /**
     * The record of handlers over the maps of a member configured as the server configures it.
     */
    public static ClusterHandlerRoutingRegistryImpl handlers(HazelcastInstance node) {
        final ClusterHandlerRoutingRegistryImpl handlers = new ClusterHandlerRoutingRegistryImpl();
        handlers.setHazelcastInstance(node);
        handlers.setLocalClusterMember(new HazelcastClusterMember(node));
        return handlers;
    }
}
