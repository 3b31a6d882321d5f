/*
 * Keeps the registry of live client sessions and drives clients through connection, reconnection,
 * failover and closing. A new connection goes through the context's connection handler, which ends
 * in CompleteConnection. That step creates the client, authorises it, registers it, counts it,
 * announces it and then completes it. Reconnection reuses a locally held session when the
 * connector keeps sessions alive, and otherwise tries to rebuild the session from the replication
 * store. A shared listener removes a client from the registry and statistics when it closes.
 * Connector contexts are cached by connector name so that all clients of one connector share a
 * fetch batcher.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.FetchPolicyConfig;
import com.dortaria.diffusion.api.internal.topic.V5TopicSelectorConverter;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientListeners;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.clients.listeners.session.SessionDetailsNotifier;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsImpl;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.PeerSessionFactory;
import com.dortaria.diffusion.command.services.v4.V4ConversationIdHeadersTunnel;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.ClientFragmentedMessageSender;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.publisher.events.ClientClosedEvent;
import com.dortaria.diffusion.publisher.events.ClientConnectedEvent;
import com.dortaria.diffusion.publisher.events.ClientResolvedEvent;
import com.dortaria.diffusion.queues.MessageQueueConfiguration;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.statistics.ClientConnectionStatistics;
import com.dortaria.diffusion.statistics.StatisticsProvider;
import com.dortaria.diffusion.threads.DirectOperationScheduler;
import com.dortaria.diffusion.threads.OperationScheduler;
import com.dortaria.diffusion.threads.ScheduledBatchOperationScheduler;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.topic.details.TopicDetailsManager;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.whois.WhoIs;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the client sessions.
 */
public class ClientManagerImpl
    implements ClientManager {

    private static final Logger LOG = LoggerFactory.getLogger(ClientManagerImpl.class);

    /**
     * Live clients keyed by session ID. Entries are added only after a successful connection in
     * CompleteConnection.connect and removed in ClientListenerImpl.onClosing.
     */
    private final MutableClientSessions clientSessions;
    private final ClientContext clientContext;
    private final ScheduledExecutorService backgroundExecutor;
    private final InternalClientFactory clientFactory;

    /**
     * Keyed by connector name, not by the whole configuration. The first configuration seen for a
     * name decides that connector's context.
     */
    private final Cache<String, ConnectorContext> connectorContexts = new SimpleCache<>();

    /**
     * One listener instance shared by every client. It is attached only after a client passes
     * authorisation.
     */
    private final ClientListeners.InternalClientListener clientListener;

    private final ClientConnectionStatistics connectionStatistics;
    private final ServerEventManager serverEventManager;
    private final SessionReplicationStrategy sessionReplicationStrategy;

    /**
     * @param clientSessions               the map storing the client data
     * @param authenticationManager        the authentication manager
     * @param authorisationManager         the authorisation manager
     * @param connectionStatistics         the object for updating statistics
     * @param topicSelectorParser          topic selector factory
     * @param v5TopicSelectorConverter     topic selector converter
     * @param geoIPManager                 the geo IP manager
     * @param serverThreadPools            the object giving access to thread pools
     * @param topicTree                    the topic tree
     * @param peerSessionFactory           the peer session factory
     * @param statisticsFactory            the statistics factory
     * @param controlRegistry              control service registry
     * @param timeSource                   the time source for messages for this client to use
     * @param clientFactory                the client factory
     * @param serverEventManager           the server event manager
     * @param topicDetailsManager          the topic details manager
     * @param messageQueueConfiguration    the message queue configuration
     * @param clientAckManager             the client message acknowledgement manager
     * @param licensor                     the licensor
     * @param subscriberFactory            the factory to create subscriber objects
     * @param fragmentedMessageSenderFactory
     *          the factory to create fragmented message sender objects
     * @param whoIs                        WhoIs integration
     * @param controlLoadBalancerPool      the control request load balancer pool
     * @param sessionDetailsNotifier       the notifier for streaming client details
     * @param v4ConversationIdHeadersTunnel
     *          the object for sending messages with conversation id headers
     * @param clientLocationFactory        the factory for resolving client details
     * @param sessionReplicationManager    the strategy for replicating client sessions
     * @throws UnknownControlPointException if unable to get the client authentication handler
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public ClientManagerImpl(
        ClientSessionsImpl clientSessions,
        AuthenticationManager authenticationManager,
        AuthorisationManager authorisationManager,
        ClientConnectionStatistics connectionStatistics,
        TopicSelectorParser topicSelectorParser,
        V5TopicSelectorConverter v5TopicSelectorConverter,
        GeoIPManager geoIPManager,
        ServerThreadPools serverThreadPools,
        TopicTree topicTree,
        PeerSessionFactory<InternalClient> peerSessionFactory,
        StatisticsProvider statisticsFactory,
        ControlRegistry controlRegistry,
        TimeSource timeSource,
        InternalClientFactory clientFactory,
        ServerEventManager serverEventManager,
        TopicDetailsManager topicDetailsManager,
        MessageQueueConfiguration messageQueueConfiguration,
        ClientAckManager clientAckManager,
        Licensor licensor,
        Subscriber.Factory subscriberFactory,
        ClientFragmentedMessageSender.Factory fragmentedMessageSenderFactory,
        WhoIs whoIs,
        StickyLoadBalancerPool<SessionId, Object, PeerSession> controlLoadBalancerPool,
        SessionDetailsNotifier sessionDetailsNotifier,
        V4ConversationIdHeadersTunnel v4ConversationIdHeadersTunnel,
        SessionDetailsFactory clientLocationFactory,
        SessionReplicationStrategy sessionReplicationManager)
            throws UnknownControlPointException {

        this.clientSessions = clientSessions;
        this.connectionStatistics = connectionStatistics;
        this.clientFactory = clientFactory;
        this.serverEventManager = serverEventManager;
        // Fetched before the context is built because the context and each connector's batch
        // scheduler both use it.
        this.backgroundExecutor = serverThreadPools.getBackgroundThreadPool();

        clientListener = new ClientListenerImpl();
        sessionReplicationStrategy = sessionReplicationManager;

        // The context receives inner objects of this manager (licence checks, close logger, the
        // CompleteConnection handler), so those objects act on this manager's registry, statistics
        // and listener.
        clientContext =
            new ClientContextImpl(
                authenticationManager,
                authorisationManager,
                topicSelectorParser,
                topicTree,
                v5TopicSelectorConverter,
                peerSessionFactory,
                statisticsFactory,
                timeSource,
                serverEventManager,
                backgroundExecutor,
                topicDetailsManager,
                messageQueueConfiguration,
                clientAckManager,
                new LicenceChecksImpl(licensor),
                subscriberFactory,
                fragmentedMessageSenderFactory,
                controlRegistry,
                controlLoadBalancerPool,
                new CloseLoggerImpl(),
                new CompleteConnection(authorisationManager),
                sessionDetailsNotifier,
                v4ConversationIdHeadersTunnel,
                geoIPManager,
                whoIs,
                clientLocationFactory);
    }

    @Override
    public ClientSessions getClientSessions() {
        return clientSessions;
    }

    @Immutable
    private class LicenceChecksImpl
        implements ClientContext.LicenceChecks {

        private final Licensor licensor;

        LicenceChecksImpl(Licensor lincensor) {
            this.licensor = lincensor;
        }

        @Override
        public boolean verifyConnectionPermitted(ConnectionType connectionType) {
            // Check the user (client) limit
            if (!licensor.validateUserLimit("Diffusion", clientSessions.getNumberOfClients())) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("CLIENTS_LICENCE_LIMIT_EXCEEDED"));
                }
                return false;
            }

            // Check the distribution server licence
            if (connectionType.isCategory(ConnectionCategory.PUBLISHER)
                && licensor.hasProductExpired("Distribution")) {

                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("CLIENTS_LICENCE_NOT_DISTRIBUTED"));
                }
                return false;
            }

            // Check the mobile client licence
            if (connectionType.isCategory(ConnectionCategory.MOBILE)
                && licensor.hasProductExpired("Mobile")) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("CLIENTS_LICENCE_NOT_MOBILE"));
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Listener to notify the reconnection and closing of clients.
     */
    @Immutable
    private final class ClientListenerImpl
        extends ClientListeners.SkeletonInternalClientListener {

        /**
         * A reconnection is announced to server listeners as a ClientConnectedEvent.
         */
        @Override
        public void onReconnection(InternalClient client) {
            if (serverEventManager.hasClientListeners()) {
                serverEventManager.notify(new ClientConnectedEvent(client));
            }
        }

        @Override
        public void onClosing(InternalClient client) {
            // The result of remove guards the rest: statistics, the closed event and the close
            // notification happen only when this call actually removed the session. A second close
            // of the same session therefore does nothing here.
            final Client clientRemoved = clientSessions.remove(client.getSessionId());

            if (clientRemoved != null) {
                connectionStatistics.removeClient();

                if (serverEventManager.hasClientListeners()) {
                    serverEventManager.notify(new ClientClosedEvent(client));
                }

                // Passes the client's close reason to the session details notifier.
                clientContext.getSessionDetailsNotifier().onClientSessionClose(client, client.getCloseReason());
            }
        }
    }

    @Immutable
    private static class ConnectorContextImpl
        implements ConnectorContext {

        private final ConnectorConfig configuration;
        private final OperationScheduler fetchBatcher;
        private final ClientValidatorImpl clientValidator;

        /**
         * Each connector gets its own validator built from that connector's configuration.
         */
        ConnectorContextImpl(ConnectorConfig configuration, OperationScheduler fetchBatcher) {
            this.configuration = configuration;
            this.fetchBatcher = fetchBatcher;
            clientValidator = new ClientValidatorImpl(configuration);
        }

        @Override
        public ConnectorConfig getConfiguration() {
            return configuration;
        }

        @Override
        public OperationScheduler getFetchBatcher() {
            return fetchBatcher;
        }

        @Override
        public ClientValidatorImpl getValidator() {
            return clientValidator;
        }
    }

    /**
     * Returns the cached context for the connector's name, or builds and caches one on first use.
     */
    private ConnectorContext getConnectorContext(ConnectorConfig config) {
        final ConnectorContext existing = connectorContexts.get(config.getName());
        if (existing != null) {
            return existing;
        }

        final FetchPolicyConfig fetchPolicy = config.getFetchPolicy();
        OperationScheduler fetchBatcher;

        final int batchSize = fetchPolicy.getBatchSize();
        // A batch size of zero or less means fetches run directly. For example, batch size 0 gives
        // a DirectOperationScheduler. Batch size 50 gives a ScheduledBatchOperationScheduler on
        // the background executor, with 50 passed for both size arguments and the policy's delay.
        if (batchSize <= 0) {
            fetchBatcher = new DirectOperationScheduler();
        }
        else {
            fetchBatcher =
                new ScheduledBatchOperationScheduler(
                    backgroundExecutor,
                    batchSize,
                    batchSize,
                    fetchPolicy.getDelay());
        }

        final ConnectorContext connectorContext = new ConnectorContextImpl(config, fetchBatcher);
        connectorContexts.put(config.getName(), connectorContext);

        return connectorContext;
    }

    @Override
    public void connect(
        ConnectorConfig connectorConfig,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        InboundHandshake handshake,
        String principal,
        Credentials credentials,
        TopicSet initialTopics) {

        // Passes null as the next handler. Principal and credentials are wrapped in a new
        // ConnectionState.
        clientContext.getConnectionHandler()
            .connect(
                null,
                handshake,
                getConnectorContext(connectorConfig),
                connectionInfo,
                messageChannel,
                new ConnectionState(principal, credentials),
                initialTopics);
    }

    @Override
    public boolean reconnect(
        SessionId sessionId,
        ConnectorConfig connectorConfig,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        InboundHandshake handshake,
        String principal,
        Credentials credentials) {

        // A keep-alive of zero or less means this connector holds no sessions open for
        // reconnection, so the only way back is failover from the replication store. If the store
        // has no record of the session, false is returned.
        if (connectorConfig.getReconnect().getKeepAlive() <= 0L) {
            //try to find the client in the replication store so it can be failed over
            ClientInfo clientInfo =
                sessionReplicationStrategy.getClientInfo(sessionId);
            if (clientInfo != null) {
                return failover(
                    clientInfo,
                    connectorConfig,
                    connectionInfo,
                    messageChannel,
                    new ConnectionState(principal, credentials),
                    handshake);
            }
            else {
                LOG.debug("Attempt to reconnect from client '{}' but {} does not support reconnection.",
                            sessionId,
                            connectorConfig);
                return false;
            }
        }
        else {
            // With keep-alive enabled, a session held locally is preferred. Only when it is
            // absent, for example after timing out, is the replication store tried.
            ClientPackageInterface client = clientSessions.getClient(sessionId);
            if (client == null) {
                //try to find the client in the replication store so it can be failed over
                ClientInfo clientInfo =
                    sessionReplicationStrategy.getClientInfo(sessionId);
                if (clientInfo != null) {
                    return failover(
                        clientInfo,
                        connectorConfig,
                        connectionInfo,
                        messageChannel,
                        new ConnectionState(principal, credentials),
                        handshake);
                }
                else {
                    LOG.debug("Attempt to reconnect from client '{}' which does not exist - probably timed out.",
                                sessionId);
                    return false;
                }
            }
            else {
                // The existing client takes over the new channel, and true is returned whatever
                // happens inside acceptReconnection.
                client.acceptReconnection(
                    handshake,
                    connectionInfo,
                    messageChannel,
                    new ConnectionState(principal, credentials));
                return true;
            }
        }
    }

    /**
     * Rebuilds a client from replicated session info under the given connector. The replication
     * strategy must agree to reassign the session to it. Only then is the client counted in
     * statistics and told to accept the failover. A refused reassignment returns false and does
     * nothing else with the new client.
     */
    private boolean failover(
        ClientInfo clientInfo,
        ConnectorConfig connectorConfig,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState,
        InboundHandshake handshake) {
        ClientPackageInterface failoverClient =
            clientFactory.create(
                clientInfo,
                getConnectorContext(connectorConfig),
                clientContext,
                connectionInfo,
                messageChannel,
                connectionState);
        if (sessionReplicationStrategy.reassignSession(failoverClient)) {
            connectionStatistics.addClient(connectionInfo.getConnectionType());
            failoverClient.acceptFailover(
                handshake,
                connectionInfo,
                messageChannel,
                connectionState);
            return true;
        }
        else {
            return false;
        }
    }

    @Immutable
    private final class CompleteConnection
        extends AbstractConnectionHandler {

        private final AuthorisationManager authorisationManager;

        CompleteConnection(AuthorisationManager authorisationManager) {
            this.authorisationManager = authorisationManager;
        }

        @Override
        public void connect(
            ConnectionHandler next,
            InboundHandshake handshake,
            ConnectorContext connectorContext,
            ConnectionInfo connectionInfo,
            MessageChannel messageChannel,
            ConnectionState connectionState,
            TopicSet initialTopics) {
            // The replication session is created before authorisation, so it exists even for a
            // client that is later rejected.
            final ClientPackageInterface client =
                clientFactory.create(
                    connectorContext,
                    clientContext,
                    connectionInfo,
                    messageChannel,
                    connectionState);

            sessionReplicationStrategy.createSession(client);

            // A rejected client returns here without a listener, a registry entry or a statistics
            // count. Because it never gets the listener, onClosing cannot decrement statistics for
            // it.
            if (!v4Authentication(handshake, client, connectorContext)) {
                // Connection failed see connectionRejected
                return;
            }

            // The listener is attached before the client is registered, so any later close removes
            // the entry. completeConnection runs only after the client is registered, counted and
            // announced.
            client.addClientListener(clientListener);

            clientSessions.put(client.getSessionId(), client);

            connectionStatistics.addClient(client.getConnectionType());
            if (serverEventManager.hasClientListeners()) {
                serverEventManager.notify(new ClientConnectedEvent(client));
            }

            clientContext.getSessionDetailsNotifier().onClientSessionOpen(client);

            client.completeConnection(
                handshake,
                messageChannel,
                initialTopics);
        }

        @Override
        public void reconnect(
            ConnectionHandler next,
            InboundHandshake handshake,
            ClientPackageInterface client,
            ConnectorContext connectorContext,
            ConnectionInfo connectionInfo,
            MessageChannel messageChannel,
            ConnectionState connectionState) {

            // Details are captured before the connection state changes so that the update reports
            // only the detail types that actually differ.
            SessionDetails oldDetails = SessionDetailsImpl.createSessionDetails(client);

            client.setConnectionState(
                connectionInfo,
                messageChannel,
                connectionState);

            // A rejected reconnection skips the details update and does not complete the
            // reconnection.
            if (!v4Authentication(handshake, client, connectorContext)) {
                // Connection failed see connectionRejected
                return;
            }

            SessionDetails newDetails = SessionDetailsImpl.createSessionDetails(client);
            Set<SessionDetails.DetailType> changedTypes = SessionDetailsImpl.changedTypes(oldDetails, newDetails);
            clientContext.getSessionDetailsNotifier().onClientSessionUpdate(client, changedTypes);

            client.completeReconnection(
                handshake,
                messageChannel);
        }

        private boolean v4Authentication(
            InboundHandshake handshake,
            ClientPackageInterface client,
            ConnectorContext connnectorContext) {
            if (authorisationManager.canConnect(client)) {
                if (client.getWhoIsDetails() == null) {
                    return true;
                }
                if (connnectorContext.getValidator().canConnect(client)) {
                    if (serverEventManager.hasClientListeners()) {
                        serverEventManager.notify(new ClientResolvedEvent(client));
                    }
                    return true;
                }
                else {
                    LOG.debug("Connection of {} rejected by connector validator", client);
                }
            }
            else {
                LOG.debug("Connection of {} rejected by authorisation handler", client);
            }
            connectionRejected("Connection not authorised by server", client, handshake);
            if (serverEventManager.hasClientListeners()) {
                serverEventManager.notify(new ClientClosedEvent(client));
            }
            return false;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
