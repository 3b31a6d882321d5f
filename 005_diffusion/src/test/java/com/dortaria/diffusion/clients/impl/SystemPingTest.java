/*
 * Builds a session with ClientImpl.create on a connector whose system ping frequency is 1000,
 * completes its connection, calls checkConnection once and expects exactly one sendCommand call.
 * The local stub passes the shared counts map to SessionStubs.stub for every proxy. Calls to any
 * proxy, including proxies returned by proxies, are therefore tallied by method name in that one
 * map.
 */
package com.dortaria.diffusion.clients.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The system pings of a session on a connector with a system ping frequency. The client closes a
 * connection that has had no system ping for twice the frequency, whatever other traffic it has.
 */
class SystemPingTest {

    /**
     * Holds the call counts for all proxies of one test. JUnit creates a fresh instance, and so a
     * fresh map, for each test method.
     */
    private final Map<String, Integer> counts = new HashMap<>();

    @Test
    void eachCheckPingsAConnectedSessionWithNoPingOutstanding() throws Exception {
        final ConnectorConfig connector = new ServerConfigImpl().addConnector("Client Connector");
        connector.setSystemPingFrequency(1000);
        final ClientContext context = stub(ClientContext.class, Map.of(
            "getSessionEventNotifier", new SessionEventNotifiersImpl(),
            "getSessionIndex", new SessionIndexImpl(),
            "getServerName", "server"));
        final Map<String, String> properties = new HashMap<>();
        properties.put("$SessionId", "0123456789abcdef-0000000000000001");
        final ClientImpl session = ClientImpl.create(stub(ConnectorContext.class, Map.of("getConfiguration", connector)),
            context, this::multiplexerClient, new ConnectionInfo(InternalConnectionType.WEBSOCKET_JAVA_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES, ProtocolVersion.CURRENT_VERSION, 0), properties);
        // The factory proxy has no answers, so any channel it returns is another counted proxy.
        session.completeConnection(ProtocolVersion.CURRENT_VERSION, stub(InboundHandshake.class, Map.of()),
            stub(com.dortaria.diffusion.messagechannel.MessageChannelFactory.class, Map.of()));

        // Just connected: traffic came from the client less than the frequency ago
        session.checkConnection();
        // The count covers sendCommand calls on every proxy. On failure, the message shows the
        // whole map.
        assertEquals(1, counts.getOrDefault("sendCommand", 0), "pings " + counts);
    }

    /**
     * The varargs parameter lets this::multiplexerClient serve as the six-argument factory, and
     * every argument is ignored. getConfiguration returns the default queue configuration.
     */
    private PackageServerMultiplexerClient multiplexerClient(Object... args) {
        return stub(PackageServerMultiplexerClient.class, Map.of("getConfiguration",
            com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION));
    }

    /**
     * Routes every proxy through the shared counts map, so calls made before checkConnection are
     * counted as well.
     */
    private <T> T stub(Class<T> type, Map<String, Object> answers) {
        return SessionStubs.stub(type, answers, counts);
    }
}
