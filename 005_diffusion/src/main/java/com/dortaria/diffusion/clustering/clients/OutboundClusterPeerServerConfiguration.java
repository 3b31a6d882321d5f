/*
 * Builds what outbound cluster peer connections need from the replication connector: the connector
 * itself, a queue configuration with conflation off, and an optional local bind address. The
 * getters read buffer sizes, the thread pool name and the key store settings from the connector on
 * each call. Only the queue configuration and the bind address are fixed at construction.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.comms.connector.ConfiguredReplicationConnector;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.jcip.annotations.Immutable;

/**
 * A configuration object for the outgoing peer connections to other cluster members in the server.
 *
 */
@Immutable
public final class OutboundClusterPeerServerConfiguration {

    private final ConnectorConfig replicationConnector;
    private final OutboundQueueConfiguration outboundQueueConfiguration;
    private final SocketAddress localSocketAddress;

    /**
     * Constructor.
     *
     * @param configuredReplicationConnector a connector configuration to have messages sent between cluster members
     * @param messageQueueConfiguration the target platform's queue configuration
     * @throws ConfigException if the connector configuration is not valid
     */
    public OutboundClusterPeerServerConfiguration(
        ConfiguredReplicationConnector configuredReplicationConnector,
        ServerMessageQueueConfiguration messageQueueConfiguration)
        throws ConfigException {

        replicationConnector = configuredReplicationConnector.getConnector();
        // Conflation is switched off on top of whatever the server's queue settings give for this
        // connector.
        outboundQueueConfiguration =
            messageQueueConfiguration.getConfiguration(replicationConnector).withConflation(false);

        String hostname = replicationConnector.getHost();
        if (hostname != null) {
            // Port 0 lets the operating system choose any free local port, so only the local
            // interface is fixed by the configured host.
            localSocketAddress = new InetSocketAddress(hostname, 0);
        } else {
            // When no host is configured there is no local bind address, and callers receive null.
            localSocketAddress = null;
        }
    }

    SessionConfig getConnectorConfig() {
        return replicationConnector;
    }

    OutboundQueueConfiguration getOutboundQueueConfiguration() {
        return outboundQueueConfiguration;
    }

    int getInputBufferSize() {
        return  replicationConnector.getSocketConditioning().getInputBufferSize();
    }

    int getOutputBufferSize() {
        return replicationConnector.getSocketConditioning().getOutputBufferSize();
    }

    SocketAddress getLocalSocketAddress() {
        return localSocketAddress;
    }

    String getInboundThreadPoolName() {
        return replicationConnector.getThreadPoolDefinition();
    }

    boolean tryTLSConnection() {
        KeyStoreConfig keyStore = replicationConnector.getKeyStore();
        return keyStore.getFile() != null;
    }

    boolean tryPlainConnection() {
        KeyStoreConfig keyStore = replicationConnector.getKeyStore();
        // Together with tryTLSConnection: with no key store file, only plain is attempted. A file
        // that is not mandatory gives both TLS and plain. A mandatory file gives TLS only.
        return keyStore.getFile() == null || ! keyStore.isMandatory();
    }

}
