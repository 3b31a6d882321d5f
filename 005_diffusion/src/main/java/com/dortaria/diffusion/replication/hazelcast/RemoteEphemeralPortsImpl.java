package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.comms.connector.ConfiguredReplicationConnector;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;

import net.jcip.annotations.ThreadSafe;

/**
 * Share remote port information.
 *
 */
@ThreadSafe
public final class RemoteEphemeralPortsImpl implements ConnectorManager.Listener, RemoteEphemeralPorts {
    static final String MAP_NAME = "df.hz.ports";

    private final HazelcastInstance hz;
    private final ConnectorManager.Listener delegate;

    /**
     * Constructor.
     *
     * @param hz the hazelcast instance
     * @param configuredReplicationConnector connector information.
     */
    public RemoteEphemeralPortsImpl(
        HazelcastInstance hz,
        ConfiguredReplicationConnector configuredReplicationConnector) {
        Member localMember = hz.getCluster().getLocalMember();
        // A configured port of "0" marks an ephemeral connector. The delegate is chosen once here,
        // so it does not change over this object's life.
        if ("0".equals(localMember.getAttribute("diffusion.port"))) {
            // This node has ephemeral connector so need to listen for it's port.
            String connectorName = configuredReplicationConnector.getConnector().getName();
            // The delegate only calls map() when a connector starts. That happens after hz is
            // assigned below.
            delegate = connector -> {
                if (connector.getName().equals(connectorName)) {
                    // This is our ephemeral connector so store its port in map
                    // so other members of cluster can discover it.
                    map().putAsync(localMember.getAttribute("diffusion.id"), connector.getListenPort());
                }
            };
        }
        else {
            delegate = connector -> {
                // Do nothing!
            };
        }
        this.hz = hz;
    }

    @Override
    public void onStarted(Connector connector) {
        delegate.onStarted(connector);
    }

    @Override
    public int getPort(ClusterMember remoteMember) {
        // Zero when the member has not shared an ephemeral port
        return map().getOrDefault(remoteMember.getUuid(), 0);
    }

    private IMap<String, Integer> map() {
        // The map proxy is looked up on every call rather than cached.
        return hz.getMap(MAP_NAME);
    }
}
