/*
 * Checks that the open and connected session counts come back to the expected values in three
 * cases: a session created for failover, then reconnected and closed; a remote server's session
 * connected and closed; and a session whose handshake throws. Every stub is built through the
 * local stub method, which passes the shared counts map to SessionStubs, so calls to stubbed
 * methods are tallied by method name. assertCounts subtracts the SessionMetrics stub's decrement
 * calls from its increment calls. A real SessionMetricCollectorMatcherImpl, started on the same
 * notifiers and index that the client context returns, turns session events into those calls.
 */
package com.dortaria.diffusion.clients.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorFileStore;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The server's open and connected session counts, kept by the metric collectors' session event
 * listener and by the session for what no event covers, follow the sessions really open and
 * connected: a session failed over from another member, a remote server's session (whose events
 * are dropped) and a session whose handshake fails.
 */
class SessionMetricCountsTest {

    /**
     * Number of calls per stubbed method name, shared by every stub this test makes.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    /**
     * The same index and notifiers go both to the metric collector matcher and to the client
     * context, so session events reach the collector.
     */
    private final SessionIndexImpl index = new SessionIndexImpl();
    private final SessionEventNotifiersImpl notifiers = new SessionEventNotifiersImpl();

    @Test
    void countsFollowFailedOverRemoteServerAndRefusedSessions() {
        // The global metrics stub; the counts record its increment and decrement calls.
        final SessionMetrics server = stub(SessionMetrics.class, Map.of());
        // Started before any session is created, so every session event that follows can reach the
        // collector.
        new SessionMetricCollectorMatcherImpl(server, notifiers, index, null, null,
            stub(SessionMetricCollectorFileStore.class, Map.of())).start();
        // The replication strategy's recover answers Optional.empty(), so no replicated session is
        // found; the server name given is server-b.
        final ClientContext context = stub(ClientContext.class, Map.of("getSessionEventNotifier", notifiers,
            "getGlobalSessionMetrics", server, "getSessionIndex", index, "getServerName", "server-b",
            "getSessionReplicationStrategy", stub(
                com.dortaria.diffusion.replication.session.SessionReplicationStrategy.class,
                Map.of("recover", Optional.empty()))));
        final InboundHandshake handshake = stub(InboundHandshake.class, Map.of());

        // The $SessionId entry is replaced before each new session, so each of the three sessions
        // is created with its own ID.
        final Map<String, String> properties = new HashMap<>();
        properties.put("$SessionId", "0123456789abcdef-0000000000000001");
        // The replica is a ClientInfo as another member would hold it: a fresh session token, a
        // Java WebSocket connection and the session properties.
        final ClientInfo replica = new ClientInfo(new SessionTokenGeneratorImpl().next(),
            info(InternalConnectionType.WEBSOCKET_JAVA_CLIENT), properties);
        // Creating a session for failover counts it as open but not yet connected, as the next
        // check of (1, 0) shows.
        final ClientImpl failedOver = ClientImpl.createForFailover(replica,
            stub(ConnectorContext.class, Map.of()), context, this::multiplexerClient, replica.getConnectionInfo());
        assertCounts(1, 0);
        // startReconnection comes before completeReconnection; the request carries the replica's
        // own session token, so the reconnection is for this same session.
        failedOver.startReconnection();
        failedOver.completeReconnection(null, new ReconnectionRequest(ProtocolVersion.CURRENT_VERSION,
            InternalConnectionType.WEBSOCKET_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
            replica.getSessionToken(), 1, 0), handshake, stub(
                com.dortaria.diffusion.messagechannel.MessageChannelFactory.class, Map.of()), replica);
        // After the reconnection completes, the session counts as both open and connected.
        assertCounts(1, 1);
        failedOver.close(ClientControl.CloseReason.CLOSED_BY_CLIENT, null);
        assertCounts(0, 0);

        properties.put("$SessionId", "0123456789abcdef-0000000000000002");
        // WEBSOCKET_SERVER_CLIENT makes this a remote server's session; there is no check between
        // connect and close, only that the counts net to zero afterwards.
        final ClientImpl remoteServer = ClientImpl.create(stub(ConnectorContext.class, Map.of()), context,
            this::multiplexerClient, info(InternalConnectionType.WEBSOCKET_SERVER_CLIENT), properties);
        remoteServer.completeConnection(ProtocolVersion.CURRENT_VERSION, handshake,
            stub(com.dortaria.diffusion.messagechannel.MessageChannelFactory.class, Map.of()));
        remoteServer.close(ClientControl.CloseReason.CLOSED_BY_CLIENT, null);
        assertCounts(0, 0);

        properties.put("$SessionId", "0123456789abcdef-0000000000000003");
        final ClientImpl refused = ClientImpl.create(stub(ConnectorContext.class, Map.of()), context,
            this::multiplexerClient, info(InternalConnectionType.WEBSOCKET_JAVA_CLIENT), properties);
        // A dynamic proxy whose every method throws IOException makes the handshake fail. The test
        // declares no checked exception and goes on to assertCounts, so the failure is handled
        // inside completeConnection, and whatever the session counted must be undone.
        refused.completeConnection(ProtocolVersion.CURRENT_VERSION, (InboundHandshake) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {InboundHandshake.class}, (proxy, method, args) -> {
                throw new IOException("handshake failed");
            }), stub(com.dortaria.diffusion.messagechannel.MessageChannelFactory.class, Map.of()));
        assertCounts(0, 0);
    }

    /**
     * Net count = increments minus decrements, where a method never called counts as 0; for
     * example one incrementOpenSessions and no decrement gives 1 open.
     */
    private void assertCounts(int open, int connected) {
        assertEquals(open, counts.getOrDefault("incrementOpenSessions", 0)
            - counts.getOrDefault("decrementOpenSessions", 0), "open " + counts);
        assertEquals(connected, counts.getOrDefault("incrementConnectedSessions", 0)
            - counts.getOrDefault("decrementConnectedSessions", 0), "connected " + counts);
    }

    /**
     * Connection info of the given type with no capabilities at the current protocol version.
     */
    private static ConnectionInfo info(InternalConnectionType type) {
        return new ConnectionInfo(type, ConnectionCapabilities.NO_CAPABILITIES, ProtocolVersion.CURRENT_VERSION, 0);
    }

    /**
     * Target of the multiplexer client factory method references; it ignores its arguments and
     * returns a stub that reports the default queue configuration.
     */
    private PackageServerMultiplexerClient multiplexerClient(Object... args) {
        return stub(PackageServerMultiplexerClient.class, Map.of("getConfiguration",
            com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION));
    }

    /**
     * Routes every stub through the shared counts map; the other tests call SessionStubs.stub
     * without a map.
     */
    private <T> T stub(Class<T> type, Map<String, Object> answers) {
        return SessionStubs.stub(type, answers, counts);
    }
}
