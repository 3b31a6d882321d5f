/*
 * Builds a ClientManagerImpl for a server named server-b, with stubbed collaborators and a
 * background pool that runs due tasks inline. Its replication strategy holds a session that
 * server-a replicated. The test reconnects with that session's token and checks that the session
 * resumes here. Every proxy made by stub() records the name of each method called on it in calls,
 * so the test can check afterwards which steps ran without caring which object received them. The
 * handshake stub collects the connection responses, and the ClientSessionsImpl passed to the
 * manager is queried afterwards for the resumed session.
 */
package com.dortaria.diffusion.clients.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ConnectorConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.clients.identity.SessionIdGeneratorImpl;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecksImpl;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.licence.License3JImpl;
import com.dortaria.diffusion.licence.agent.LicenceImpl;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax0.license3j.Feature;

import org.junit.jupiter.api.Test;

/**
 * Failover of a session to this server from another member of the cluster: its client
 * reconnects with the session's token, which only the replication store knows.
 */
class ClientManagerFailoverTest {

    /**
     * All stubs of the test share this list, and it is checked by method name only, so a call of
     * that name on any stub counts.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    void aSessionFailedOverFromAnotherServerResumesWithItsIdAndSelectionsNamingThisServer() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.setServerName("server-b");
        // The connector the reconnection arrives on, taken from this server's configuration.
        final ConnectorConfigImpl connector = (ConnectorConfigImpl) serverConfig.addConnector("client");
        final License3JImpl features = new License3JImpl();
        features.add(Feature.Create.stringFeature("class", "COMMERCIAL"));
        features.add(Feature.Create.stringFeature("uuid", "failover-test"));
        features.add(Feature.Create.stringFeature("licensee", "test"));
        features.add(Feature.Create.stringFeature("version", ".*"));
        final LicenceImpl licence = new LicenceImpl(features);
        // The licence has the commercial class and a version pattern that matches any version, and
        // the configuration is validated against it before the manager is built.
        serverConfig.validate(licence);

        // The session as server A replicated it; its selections come back on recovery
        final Map<String, String> properties = new HashMap<>();
        // An id from this server's generator, stored as the replica's $SessionId property; the
        // response must carry the replica's session id.
        properties.put("$SessionId", new SessionIdGeneratorImpl(serverConfig).next().toString());
        properties.put("$Principal", "alice");
        // The replica names server-a, and after failover the session's $ServerName must read
        // server-b.
        properties.put("$ServerName", "server-a");
        final ClientInfo replica = new ClientInfo(
            new SessionTokenGeneratorImpl().next(),
            new ConnectionInfo(
                InternalConnectionType.WEBSOCKET_JAVA_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION,
                5000),
            properties);
        final ScopedTopicSelections selections = new ScopedTopicSelections();
        // The replication store answers getClientInfo with the replica whatever the token, and
        // recover with the stored selections; every other call gets the stub's default.
        final SessionReplicationStrategy replication = stub(SessionReplicationStrategy.class, (name, args) ->
            name.equals("getClientInfo") ? replica :
            name.equals("recover") ? Optional.of(selections) : null);

        // Expiries due at once run at once, as the background pool runs them
        final ScheduledThreadPoolExecutor background = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                // Only a task due now runs, inline on the calling thread; a command with a
                // positive delay never runs during the test.
                if (delay <= 0) {
                    command.run();
                }
                // A no-op is scheduled in place of each command, so the caller still gets a real
                // ScheduledFuture to hold or cancel.
                return super.schedule(() -> { }, delay, unit);
            }
        };
        try {
            final ClientSessionsImpl sessions = new ClientSessionsImpl();
            final ClientManagerImpl manager = new ClientManagerImpl(
                serverConfig,
                sessions,
                new ClientFactory(null, null) {
                    @Override
                    public ClientPackageInterface createForFailover(
                        ClientInfo details, ConnectorContext connectorContext, ClientContext clientContext) {
                        // The multiplexer client built for the failed-over session is a stub whose
                        // getConfiguration returns the queue configuration it was created with;
                        // its other calls are recorded and get defaults.
                        return ClientImpl.createForFailover(details, connectorContext, clientContext,
                            (callbacks, config, queues, recovery, queueCallbacks, metrics) ->
                                stub(PackageServerMultiplexerClient.class, (name, args) ->
                                    name.equals("getConfiguration") ? queues : null),
                            details.getConnectionInfo());
                    }
                },
                null,
                null,
                new ConnectionLicenseChecksImpl(sessions, licence),
                stub(GeoIPManager.class, (name, args) -> null),
                ChainBuilder.createPlasticClassPool(getClass().getClassLoader()),
                new ServerMessageQueueConfiguration(serverConfig.getQueues()),
                stub(ServerThreadPools.class, (name, args) ->
                    name.equals("getBackgroundThreadPool") ? background : null),
                new SessionIdGeneratorImpl(serverConfig),
                stub(ServiceWiringFactory.class, (name, args) -> null),
                stub(ControlRegistry.class, (name, args) -> null),
                null,
                replication,
                null,
                new SessionIndexImpl(),
                stub(SessionEventNotifier.class,
                    (name, args) -> null),
                null,
                null,
                null,
                stub(SessionMetrics.class, (name, args) -> null),
                null,
                null,
                null,
                null,
                stub(SessionCounts.class, (name, args) -> null));

            // The client reconnects to this server with the token it had on server A, having received 7 messages
            final List<ConnectionResponse> responses = new ArrayList<>();
            manager.reconnect(
                new ReconnectionRequest(
                    ProtocolVersion.CURRENT_VERSION,
                    InternalConnectionType.WEBSOCKET_JAVA_CLIENT,
                    ConnectionCapabilities.NO_CAPABILITIES,
                    replica.getSessionToken(),
                    1,
                    7),
                connector,
                "127.0.0.1",
                stub(MessageChannelFactory.class, (name, args) -> null),
                stub(InboundHandshake.class, (name, args) -> {
                    // The handshake may be answered through complete or respond, so both are
                    // recorded; the single-response assertion below fails if both are used.
                    if (name.equals("complete") || name.equals("respond")) {
                        responses.add((ConnectionResponse) args[0]);
                    }
                    return null;
                }));

            // Resumed with its id, not expired; both sides restart their message sequences, the
            // selections of the replica are restored
            assertEquals(1, responses.size());
            // The client is told messages may have been lost, and the check on
            // onReconnectedRecoverMessages below shows that no message recovery was attempted.
            assertEquals(ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS, responses.get(0).getCode());
            assertEquals(replica.getSessionId(), responses.get(0).getSessionId());
            final InternalClient session = sessions.getInternalClientByToken(replica.getSessionToken());
            assertNotNull(session);
            // Looking up the new token gives the same session object as the old one.
            assertSame(session, sessions.getInternalClientByToken(responses.get(0).getSessionToken()));
            // The resumed session is live, not still waiting for a reconnection that could expire.
            assertFalse(session.isAwaitingReconnection());
            // After failover $ServerName holds this server's configured name instead of server-a.
            assertEquals("server-b", session.getSessionProperties().getProperty("$ServerName"));
            // Some stub must have received completeConnection and another recoverSelections; these
            // are checked by name in calls, not on a particular proxy.
            assertTrue(calls.contains("completeConnection"));
            assertTrue(calls.contains("recoverSelections"));
            assertFalse(calls.contains("onReconnectedRecoverMessages"));
        }
        finally {
            // shutdownNow stops the pool's worker and drops the queued no-ops; it runs in finally,
            // so a failed assertion still ends the thread.
            background.shutdownNow();
        }
    }

    /**
     * An implementation of the interface that records the names of the methods called and answers
     * them as given, or with the default value of their type.
     */
    @SuppressWarnings("unchecked")
    private <T> T stub(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answers) {
        // Each stub is a JDK dynamic proxy that implements only the given interface.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            // toString gets the interface's simple name without consulting answers, so printing a
            // stub gives a readable name.
            if (method.getName().equals("toString")) {
                return type.getSimpleName();
            }
            final Object answer = answers.apply(method.getName(), args);
            // A non-null answer, a reference return type or void passes straight through; only a
            // null for a primitive return needs a substitute, because unboxing null would throw.
            if (answer != null || !method.getReturnType().isPrimitive() || method.getReturnType() == void.class) {
                return answer;
            }
            if (method.getReturnType() == boolean.class) {
                return false;
            }
            // For example, a null answer to a method returning long becomes 0L, and one returning
            // int becomes 0.
            return method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        });
    }
}
