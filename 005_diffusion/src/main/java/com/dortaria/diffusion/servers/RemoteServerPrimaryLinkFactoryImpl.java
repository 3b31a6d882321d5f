/*
 * Builds the primary-side link for a remote server from a PrimaryInitiator. create resolves the
 * initiator's connector by name, polling the connector manager once a second until it appears or
 * the wait limit passes, and returns a disabled link carrying a reason when none is found.
 * Otherwise each initiator URL becomes a WebSocket ServerDetails entry that carries the
 * connector's connection timeout and socket buffer sizes plus the server write timeout. Those
 * entries go, with the shared pool, reverse connector, licence and config, into a new
 * RemoteServerPrimaryLinkImpl.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Creates {@link RemoteServerPrimaryLink} instances. Looks up the configured
 * connector name to obtain {@link ServerDetails} to send to secondary server
 * to allow it to register.
 *
 */
final class RemoteServerPrimaryLinkFactoryImpl implements RemoteServerPrimaryLinkFactory {
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerPrimaryLinkFactoryImpl.class);

    private final ConnectorManager theConnectorManager;
    private final NetworkContextPool theNetworkContexts;
    private final InternalServerConfig theServerConfig;
    private final ReversePrimaryConnector theReverseConnector;
    private final LicenceQuery theLicence;
    private final long theWriteTimeout;

    /**
     * Volatile because getConnector re-reads it on every loop pass, so a value set through
     * setSecondsToWaitForConnector from another thread is seen, even by a wait already in
     * progress.
     */
    private volatile int theSecondsToWaitForConnector = 30;

    RemoteServerPrimaryLinkFactoryImpl(
        final ConnectorManager connectorManager,
        final NetworkContextPool networkContexts,
        final InternalServerConfig serverConfig,
        final ReversePrimaryConnector reverseConnector,
        final LicenceQuery licence) {
        theConnectorManager = connectorManager;
        theNetworkContexts = networkContexts;
        theServerConfig = serverConfig;
        theReverseConnector = reverseConnector;
        theLicence = licence;
        // Read once here, so every link this factory creates gets the same write timeout.
        theWriteTimeout = serverConfig.getTimeouts().getWriteTimeout();
    }

    @Override
    public RemoteServerPrimaryLink create(
        RemoteServers.PrimaryInitiator primaryInitiator,
        RemoteServerPrimaryScheduler scheduler) {

        final String serverName = primaryInitiator.getName();
        final String connectorName = primaryInitiator.getConnector();
        // May block the calling thread for roughly the wait limit in seconds while the connector
        // becomes active.
        final Connector connector = getConnector(connectorName);

        if (connector == null) {
            LOG.error("REMOTE_SERVER_PRIMARY_LINK_DISABLED_NO_CONNECTOR", serverName, connectorName);
            // A missing connector gives a disabled link with a readable reason instead of an
            // exception or null.
            return new RemoteServerPrimaryLinkDisabled(
                primaryInitiator,
                "Remote Server disabled as configured connector '" + connectorName + "' does not exist.");
        }

        final List<ServerDetails> serverDetailsList =
            createServerDetails(primaryInitiator, connector, theWriteTimeout);
        return new RemoteServerPrimaryLinkImpl(
            primaryInitiator,
            connector,
            serverDetailsList,
            theNetworkContexts,
            theReverseConnector,
            scheduler,
            theLicence,
            theServerConfig);
    }

    /**
     * Returns null at once for a name absent from the server config, after the wait limit for a
     * configured connector that never becomes active, or when the thread is interrupted.
     */
    private Connector getConnector(String connectorName) {
        // The connector name must correspond to one configured in the config file.
        if (theServerConfig.getConnector(connectorName) == null) {
            return null;
        }

        // The connector config should load during server startup, but there
        // is a chance that it is not active at this point. Give it up to
        // theSecondsToWaitForConnector seconds for the connector to be active.
        long secondsPassed = 0L;
        // The bound is inclusive, so with the default of 30 there are up to 31 lookups, each
        // followed by a one-second sleep. A limit of 0 still gives one lookup and one sleep before
        // null is returned.
        while (secondsPassed <= theSecondsToWaitForConnector) {
            final Connector connector = theConnectorManager.getConnector(connectorName);
            if (connector != null) {
                return connector;
            }

            try {
                Thread.sleep(1000L);
                secondsPassed++;
            }
            catch (InterruptedException ex) {
                // Restore the interrupt status and return null.
                Thread.currentThread().interrupt();
                // An interrupt is treated like a missing connector, so create returns a disabled
                // link.
                return null;
            }
        }

        return null;
    }

    /**
     * Produces one entry per URL, in URL order; an initiator with no URLs yields an empty list.
     * Each entry gets the WebSocket transport, the parsed host and port, and the path
     * "/diffusion".
     */
    static List<ServerDetails> createServerDetails(RemoteServers.PrimaryInitiator primaryInitiator, Connector connector,
        long writeTimeout) {
        // The connector settings are read once and copied onto every entry, so all entries share
        // the same timeouts and buffer sizes.
        final ConnectorConfig connectorConfig = connector.getConfig();
        final long connectionTimeout = connectorConfig.getConnectionTimeout();
        final int inputBufferSize = connectorConfig.getSocketConditioning().getInputBufferSize();
        final int outputBufferSize = connectorConfig.getSocketConditioning().getOutputBufferSize();
        final List<ServerDetails> detailsList = new ArrayList<>();

        for (String url : primaryInitiator.getUrls()) {
            DiffusionURI uri = DiffusionURI.parse(url);
            ServerDetails details = new ServerDetailsImpl(
                                        SessionAttributes.Transport.WEBSOCKET,
                                        uri.getHost(),
                                        uri.getPort(),
                                        false,
                                        "/diffusion");
            details.setConnectionTimeout(connectionTimeout);
            details.setInputBufferSize(inputBufferSize);
            details.setOutputBufferSize(outputBufferSize);
            details.setWriteTimeout(writeTimeout);
            detailsList.add(details);
        }

        return detailsList;
    }

    /**
     * Affects later getConnector calls and any wait loop already running.
     */
    void setSecondsToWaitForConnector(int seconds) {
        theSecondsToWaitForConnector = seconds;
    }
}
