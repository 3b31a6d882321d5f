/*
 * Opens client sessions against loopback ports that either have no listener or accept a connection
 * and then hang up. It checks what each failure exposes: the states reported to a listener, the
 * exception types and causes, and the header lines of the WebSocket upgrade request. No server is
 * run, since each test needs only a free port or a one-shot socket.
 */
package com.dortaria.diffusion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.gateway.GatewayFrameworkSessionFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A session opened through the client library's facade: its components load, it connects
 * through the WebSocket transport, and a server that is not there fails the establishment.
 */
class DiffusionSessionsTest {

    @Test
    void openingASessionWhereNoServerListensFailsToEstablish() throws Exception {
        int port;
        // Binding port 0 asks the system for a free ephemeral port, and closing the socket at once
        // most likely leaves that port with no listener, so the later connection attempt is
        // refused.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        // The listener may be called from a thread other than the test's, so the list must accept
        // appends from several threads.
        List<Session.State> states = new CopyOnWriteArrayList<>();

        SessionEstablishmentTransientException refused =
            assertThrows(SessionEstablishmentTransientException.class, () -> Diffusion.sessions()
                .listener((session, oldState, newState) -> states.add(newState))
                .open("ws://127.0.0.1:" + port));

        assertTrue(refused.getCause() instanceof ConnectionException, refused.toString());
        // The listener is registered before open, so this shows the failed attempt reports exactly
        // one state change, straight to CLOSED_FAILED.
        assertEquals(List.of(Session.State.CLOSED_FAILED), states);
    }

    @Test
    void aGatewayFrameworkOpenLeavesTheFactorysGatewayPropertiesForALaterOpen() throws Exception {
        int port;
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        SessionFactory factory = Diffusion.sessions()
            .serverHost("127.0.0.1")
            .serverPort(port)
            .property(Session.GATEWAY_TYPE, "type")
            .property(Session.GATEWAY_ID, "id");

        // The cast assumes the factory built by this chain also implements
        // GatewayFrameworkSessionFactory; otherwise the lambda throws ClassCastException and this
        // assertion fails.
        assertThrows(SessionEstablishmentTransientException.class,
            () -> ((GatewayFrameworkSessionFactory) factory).openGatewayFramework());
        // The properties pass the plain check again, so the open fails only to connect.
        assertThrows(SessionEstablishmentTransientException.class, factory::open);
    }

    @Test
    void theWebSocketUpgradeNamesTheJavaClientsConnectionType() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads the upgrade request's header lines, then hangs up without answering.
            CompletableFuture<List<String>> request = CompletableFuture.supplyAsync(() -> {
                // The accept call blocks on a common-pool thread until the session under test
                // connects.
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    List<String> lines = new CopyOnWriteArrayList<>();
                    // Reading stops at the blank line that ends the HTTP headers, or at end of
                    // stream if the client closes first.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        lines.add(line);
                    }
                    return lines;
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            // With no reply to the upgrade, the open fails. Any SessionEstablishmentException,
            // including its subtypes, satisfies this check.
            assertThrows(SessionEstablishmentException.class,
                () -> Diffusion.sessions().open("ws://127.0.0.1:" + server.getLocalPort()));

            List<String> lines = request.get(10, TimeUnit.SECONDS);
            // The first line must be the request line of a GET, and the header must match this
            // exact whole line, so its spacing and case matter.
            assertTrue(lines.get(0).startsWith("GET /"), lines.toString());
            assertTrue(lines.contains("ty: WJ"), lines.toString());
        }
    }
}
