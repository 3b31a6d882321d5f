package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.MemberAttributeConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.comms.connector.ConfiguredReplicationConnector;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.manifest.ProductManifest;

import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Sets the attributes that other members read from this server's member of
 * the cluster through {@link HazelcastClusterMember}: a unique identifier
 * chosen at each start, the server's name and release, the host and port of
 * the replication connector (or the external host and port of the
 * replication configuration, where set) and the connection limits of the
 * licence.
 */
@Immutable
public final class MemberAttributesConfigurator implements HazelcastConfigurator {

    private final ServerConfig serverConfig;
    private final ConfiguredReplicationConnector replicationConnector;
    private final ProductManifest manifest;
    private final LicenceQuery licence;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     * @param replicationConnector the connector that other members connect to
     * @param manifest the product manifest
     * @param licence the licence of this server
     */
    public MemberAttributesConfigurator(
        ServerConfig serverConfig,
        ConfiguredReplicationConnector replicationConnector,
        ProductManifest manifest,
        LicenceQuery licence) {
        this.serverConfig = serverConfig;
        this.replicationConnector = replicationConnector;
        this.manifest = manifest;
        this.licence = licence;
    }

    @Override
    public void configureNode(Config config) {
        final ReplicationConfig replication = serverConfig.getReplication();
        final ConnectorConfig connector = replicationConnector.getConnector();
        final String host = replication.getExternalHost() != null ?
            replication.getExternalHost() : connector.getHost();
        final int port = replication.getExternalPort() != null ?
            replication.getExternalPort() : connector.getPort();

        final MemberAttributeConfig attributes = config.getMemberAttributeConfig();
        attributes.setAttribute(HazelcastClusterMember.ID_ATTRIBUTE, UUID.randomUUID().toString());
        attributes.setAttribute(HazelcastClusterMember.SERVER_NAME_ATTRIBUTE, serverConfig.getServerName());
        attributes.setAttribute(HazelcastClusterMember.SERVER_RELEASE_ATTRIBUTE, manifest.getReleaseString());
        if (host != null) {
            // Without it, the host of the member's own address is used
            attributes.setAttribute(HazelcastClusterMember.HOST_ATTRIBUTE, host);
        }
        attributes.setAttribute(HazelcastClusterMember.PORT_ATTRIBUTE, Integer.toString(port));
        attributes.setAttribute(
            HazelcastClusterMember.SOFT_LIMIT, Integer.toString(licence.getSoftConnectionLimit()));
        attributes.setAttribute(
            HazelcastClusterMember.HARD_LIMIT, Integer.toString(licence.getHardConnectionLimit()));
        attributes.setAttribute(
            HazelcastClusterMember.SOFT_REMOTE_LIMIT, Integer.toString(licence.getRemoteSoftConnectionLimit()));
        attributes.setAttribute(
            HazelcastClusterMember.HARD_REMOTE_LIMIT, Integer.toString(licence.getRemoteHardConnectionLimit()));
    }
}
