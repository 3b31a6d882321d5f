package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecks;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOver;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the client sessions: a connection or reconnection request passes
 * along a chain of {@link ConnectionHandler}s (licence checks, GeoIP lookup,
 * authentication) and the last link creates or resumes the session.
 */
@ThreadSafe
public class ClientManagerImpl implements ClientManager {

    private static final Logger LOG = LoggerFactory.getLogger(ClientManagerImpl.class);

    private final MutableClientSessions clientSessions;
    private final InternalClientFactory clientFactory;
    private final ClientContext clientContext;
    private final ConnectionHandler connectionHandler;
    private final SessionReplicationStrategy sessionReplicationStrategy;
    private final ServerMessageQueueConfiguration messageQueueConfiguration;
    private final ServerThreadPools threadPools;
    private final SessionExpiryManager sessionExpiryManager;
    private final SessionCounts sessionCounts;

    /**
     * Connector contexts are cached by connector name.
     */
    private final Map<String, ConnectorContext> connectorContexts = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param serverConfig                    the server configuration
     * @param clientSessions                  the sessions of this server
     * @param clientFactory                   creates the sessions
     * @param authenticationManager           authenticates the connections
     * @param fixedSessionPropertiesGenerator generates the fixed session properties
     * @param licenceChecks                   the licence checks of new connections
     * @param geoIPManager                    the GeoIP manager
     * @param plasticClassPool                the class pool that the connection handler chain is built in
     * @param messageQueueConfiguration       the outbound queue configurations of the connectors
     * @param threadPools                     the server thread pools
     * @param sessionIdGenerator              the session ID generator, giving the server instance
     * @param serviceWiringFactory            creates the service wiring of each session
     * @param controlRegistry                 the control registry
     * @param controlLoadBalancerPool         the control request load balancer pool
     * @param sessionReplicationStrategy      the strategy for replicating sessions
     * @param serviceMessageHandler           handles the service messages from the sessions
     * @param sessionIndex                    the session index
     * @param sessionEventNotifier            notified of session events
     * @param topicSelectorParser             the topic selector parser
     * @param missingTopicNotifierFactory     the missing topic notifier factory
     * @param defaultRoles                    the default roles of principals
     * @param globalSessionMetrics            the initial metrics of the sessions
     * @param timeoutSupervisor               the timeout supervisor
     * @param mqttTopicUpdateRouter           routes the topic updates of MQTT sessions
     * @param mqttSessionTakeOver             the MQTT session take-over
     * @param actionJournaler                 the action journaler
     * @param sessionCounts                   the client statistics, which count the sessions
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public ClientManagerImpl(
        InternalServerConfig serverConfig,
        MutableClientSessions clientSessions,
        ClientFactory clientFactory,
        AuthenticationManager authenticationManager,
        FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator,
        ConnectionLicenseChecks licenceChecks,
        GeoIPManager geoIPManager,
        PlasticClassPool plasticClassPool,
        ServerMessageQueueConfiguration messageQueueConfiguration,
        ServerThreadPools threadPools,
        SessionIdGenerator sessionIdGenerator,
        ServiceWiringFactory serviceWiringFactory,
        ControlRegistry controlRegistry,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        SessionReplicationStrategy sessionReplicationStrategy,
        ServiceMessageHandler<ClientSession> serviceMessageHandler,
        SessionIndex sessionIndex,
        SessionEventNotifier sessionEventNotifier,
        ServerTopicSelectorParser topicSelectorParser,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        DefaultRoles defaultRoles,
        SessionMetrics globalSessionMetrics,
        TimeoutSupervisor timeoutSupervisor,
        MQTTTopicUpdateRouter mqttTopicUpdateRouter,
        MQTTSessionTakeOver mqttSessionTakeOver,
        ActionJournaler actionJournaler,
        SessionCounts sessionCounts) {

        this.clientSessions = clientSessions;
        this.sessionCounts = sessionCounts;
        // The client statistics count a session from its registration here to its close
        clientSessions.addCloseListener((session, reason) -> sessionCounts.removeClient(session.getConnectionType()));
        this.clientFactory = clientFactory;
        this.sessionReplicationStrategy = sessionReplicationStrategy;
        this.messageQueueConfiguration = messageQueueConfiguration;
        this.threadPools = threadPools;
        this.sessionExpiryManager = new SessionExpiry(threadPools.getBackgroundThreadPool());

        // The sessions report their lifecycle to the session map, which removes them when closed
        clientContext = new ClientContextImpl(
            authenticationManager,
            serviceWiringFactory,
            threadPools,
            controlRegistry,
            controlLoadBalancerPool,
            new CloseLoggerImpl(),
            sessionReplicationStrategy,
            serviceMessageHandler,
            serverConfig.getServerName(),
            sessionIndex,
            sessionEventNotifier,
            topicSelectorParser,
            missingTopicNotifierFactory,
            clientSessions,
            defaultRoles,
            globalSessionMetrics,
            timeoutSupervisor,
            mqttTopicUpdateRouter,
            mqttSessionTakeOver,
            sessionIdGenerator.getServerInstance(),
            actionJournaler,
            sessionExpiryManager);

        // The handlers run in the order listed; each may reject the request and so end the chain.
        // The licence is checked first, the GeoIP data is looked up before authentication because
        // the fixed session properties carry it, and the last link creates or resumes the session.
        connectionHandler = ChainBuilder
            .create(ConnectionHandler.class, plasticClassPool)
            .chain(
                new LicenceCheckConnectionHandler(licenceChecks),
                new GeoIpLookup(geoIPManager),
                new AuthenticateConnection(serverConfig, authenticationManager, fixedSessionPropertiesGenerator),
                new CompleteConnection());
    }

    @Override
    public ClientSessions getClientSessions() {
        return clientSessions;
    }

    @Override
    public void connect(
        ConnectorConfig config,
        ConnectionRequest request,
        String requestSummary,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelProvider,
        InboundHandshake handshake) {

        // The callers pass the remote address of the client as the request summary
        connectionHandler.connect(
            null,
            handshake,
            getConnectorContext(config),
            request,
            messageChannelProvider,
            requestSummary,
            new ConnectionState());
    }

    @Override
    public void reconnect(
        ReconnectionRequest request,
        ConnectorConfig config,
        String requestSummary,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelProvider,
        InboundHandshake handshake) {

        final ConnectorContext connectorContext = getConnectorContext(config);
        final ReconnectConfig reconnect = config.getReconnect();

        // A connector that keeps no disconnected sessions resumes only sessions failed over from
        // the replication store
        InternalClient client = null;
        if (reconnect != null && reconnect.getKeepAlive() > 0) {
            client = clientSessions.getInternalClientByToken(request.getToken());
        }

        ClientInfo clientInfo = null;
        if (client == null) {
            clientInfo = sessionReplicationStrategy.getClientInfo(request.getToken());
            if (clientInfo == null) {
                LOG.debug("Reconnection from {} rejected: session unknown to {}", requestSummary, config.getName());
                handshake.respond(ConnectionResponse.createResponse(
                    request.getProtocolVersion(),
                    reconnect != null && reconnect.getKeepAlive() > 0 ?
                        ResponseCode.UNKNOWN_SESSION :
                        ResponseCode.RECONNECTION_UNSUPPORTED));
                return;
            }
            client = clientFactory.createForFailover(clientInfo, connectorContext, clientContext);
            clientSessions.put(client);
            sessionCounts.addClient(client.getConnectionType());
        }

        connectionHandler.reconnect(
            null,
            handshake,
            connectorContext,
            request,
            messageChannelProvider,
            requestSummary,
            new ConnectionState(),
            client,
            clientInfo);
        if (clientInfo != null) {
            // A failed over session that the chain refused waits for its client as a disconnected session
            // does; set before the chain, its expiry (at once by default) would close it before it resumed
            sessionExpiryManager.setExpiry(client);
        }
    }

    private ConnectorContext getConnectorContext(ConnectorConfig config) {
        return connectorContexts.computeIfAbsent(config.getName(), name -> new ConnectorContextImpl(
            config,
            messageQueueConfiguration.getConfiguration(config),
            threadPools.getInboundThreadPool(config.getThreadPoolDefinition())));
    }

    /**
     * The last link of the chain: creates the session of a connection that
     * passed the handlers before it, or resumes the session of a reconnection.
     */
    @Immutable
    private final class CompleteConnection extends AbstractConnectionHandler {

        @Override
        public void connect(
            ConnectionHandler next,
            InboundHandshake handshake,
            ConnectorContext connectorContext,
            ConnectionRequest connectionRequest,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            String remoteIPAddress,
            ConnectionState connectionState) {

            final ConnectionInfo connectionInfo = new ConnectionInfo(
                connectionRequest.getConnectionType(),
                connectionRequest.getCapabilities(),
                connectionRequest.getProtocolVersion(),
                connectionRequest.getReconnectionTimeout());

            // The authentication result holds the fixed properties and those the authenticator
            // allowed
            final ClientPackageInterface client = clientFactory.create(
                connectorContext,
                clientContext,
                connectionInfo,
                connectionState.getAuthenticationResult());

            clientSessions.put(client);
            sessionCounts.addClient(client.getConnectionType());
            client.completeConnection(connectionRequest.getProtocolVersion(), handshake, messageChannelFactory);
        }

        @Override
        public void reconnect(
            ConnectionHandler next,
            InboundHandshake handshake,
            ConnectorContext connectorContext,
            ReconnectionRequest reconnectionRequest,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            String remoteIPAddress,
            ConnectionState connectionState,
            InternalClient reconnectingClient,
            ClientInfo clientInfo) {

            final ResponseCode responseCode = reconnectingClient.startReconnection();
            if (responseCode != ResponseCode.RECONNECTED) {
                connectionRejected(responseCode, reconnectionRequest.getProtocolVersion(), handshake);
                return;
            }

            reconnectingClient.completeReconnection(
                reconnectingClient.getSessionId().toString(),
                reconnectionRequest,
                handshake,
                messageChannelFactory,
                clientInfo);
        }
    }

    /**
     * The connector a session arrived through.
     */
    @Immutable
    private static final class ConnectorContextImpl implements ConnectorContext {

        private final ConnectorConfig configuration;
        private final OutboundQueueConfiguration queueConfiguration;
        private final ExecutionPool inboundThreadPool;

        ConnectorContextImpl(
            ConnectorConfig configuration,
            OutboundQueueConfiguration queueConfiguration,
            ExecutionPool inboundThreadPool) {
            this.configuration = configuration;
            this.queueConfiguration = queueConfiguration;
            this.inboundThreadPool = inboundThreadPool;
        }

        @Override
        public ConnectorConfig getConfiguration() {
            return configuration;
        }

        /**
         * The connection validation policies of a connector are applied when it accepts a
         * connection (see {@link ServerConnectionValidator}), so no client validator is held.
         *
         * @return {@code null}
         */
        @Override
        public ClientValidator getValidator() {
            return null;
        }

        @Override
        public OutboundQueueConfiguration getQueueConfiguration() {
            return queueConfiguration;
        }

        @Override
        public ExecutionPool getInboundThreadPool() {
            return inboundThreadPool;
        }
    }

    /**
     * Closes a disconnected session when its reconnection period has passed
     * without its client reconnecting.
     */
    @ThreadSafe
    private static final class SessionExpiry implements SessionExpiryManager {

        private final ScheduledExecutorService executor;
        private final Map<SessionId, ScheduledFuture<?>> expiries = new ConcurrentHashMap<>();

        SessionExpiry(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void setExpiry(Client session) {
            final long period = session instanceof ServerMultiplexerClientCallbacks ?
                ((ServerMultiplexerClientCallbacks) session).getReconnectPeriod() : 0L;

            final ScheduledFuture<?> expiry = executor.schedule(() -> {
                expiries.remove(session.getSessionId());
                if (session.isAwaitingReconnection()) {
                    LOG.debug("{}: not reconnected within {} ms", session, period);
                    session.close(ClientControl.CloseReason.CONNECTION_LOST, null);
                }
            }, period, TimeUnit.MILLISECONDS);

            final ScheduledFuture<?> previous = expiries.put(session.getSessionId(), expiry);
            if (previous != null) {
                previous.cancel(false);
            }
        }

        @Override
        public void resetExpiry(Client session) {
            final ScheduledFuture<?> expiry = expiries.remove(session.getSessionId());
            if (expiry != null) {
                expiry.cancel(false);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
