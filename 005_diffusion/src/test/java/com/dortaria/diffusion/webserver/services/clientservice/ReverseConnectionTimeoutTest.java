/*
 * Checks what WebSocketUpgradeConnectHandler does with the upgrade request a primary initiator
 * sends on a reverse connection. A stub connector offers only the Diffusion WebSocket protocol,
 * with a write timeout of 1000. A stub reverse connection session manager records each request
 * passed to acceptReverseConnection. The raw request is parsed and processed against an
 * HTTPConnectionHandlerImpl over an unconnected socket channel. The request must then reach the
 * manager with the server name from the "remote" header, and the connection must no longer report
 * itself as a connection handler.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.internal.config.ClientServiceConfigImpl;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandlerImpl;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.HTTPRequestParser;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A primary initiator's reverse connection to a secondary acceptor is handed to the
 * secondary's session, after which the connector's connection timeout no longer closes it.
 */
class ReverseConnectionTimeoutTest {

    @Test
    void aReverseConnectionHandedToTheSecondaryIsNoLongerTimedOut() throws Exception {
        final Connector connector = stub(Connector.class, Map.of(
            "getConfig", stub(ConnectorConfig.class,
                Map.of("getProtocols", Set.of(ConnectorConfig.Protocol.DIFFUSION_WEBSOCKET))),
            "getTimeoutsConfig", stub(TimeoutsConfig.class, Map.of("getWriteTimeout", 1000L))));
        final List<ReverseConnectionSessionRequest> accepted = new ArrayList<>();
        // The cluster peer manager stub has no answers; this request is expected to go to the
        // reverse connection manager.
        final WebSocketUpgradeConnectHandler upgrade = WebSocketUpgradeConnectHandler.create(
            new ClientServiceConfigImpl("client"),
            ChainBuilder.createPlasticClassPool(getClass().getClassLoader()),
            stub(ClusterPeerSessionManager.class, Map.of()),
            stub(ReverseConnectionSessionManager.class, Map.of(
                "acceptReverseConnection", (Answer) args -> accepted.add((ReverseConnectionSessionRequest) args[0]))),
            new MessageFromClientParser());

        // The channel is opened but not connected in the shown code; it only backs the connection
        // object the handler is given.
        try (SocketChannel socket = SocketChannel.open()) {
            final HTTPConnectionHandlerImpl connection = new HTTPConnectionHandlerImpl(
                connector, new NetworkChannel(socket, null));
            // The request a primary initiator's connection sends to the secondary
            final ByteBuffer buffer = ByteBuffer.wrap(("GET /diffusion HTTP/1.1\r\nupgrade: websocket\r\n"
                + "sec-websocket-version: 13\r\nsec-websocket-key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
                + "v: " + ProtocolVersion.CURRENT_VERSION.asByte() + "\r\nty: WRS\r\nremote: fromP\r\nrevid: 1\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            upgrade.processRequest(connection, HTTPRequestParser.parseHTTPRequest(
                null, uri -> Integer.MAX_VALUE, HTTPHeaders.parseBuffer(buffer), buffer, 0), buffer);

            // The "remote" header's value must reach the manager as the remote server name; get(0)
            // also fails the test if nothing was accepted.
            assertEquals("fromP", accepted.get(0).getRemoteServerName());
            // A false isConnectionHandler is what the test takes as the connection timeout no
            // longer applying; the message is what a failure reports.
            assertFalse(connection.isConnectionHandler(), "the connection timeout still applies");
        }
    }
}
