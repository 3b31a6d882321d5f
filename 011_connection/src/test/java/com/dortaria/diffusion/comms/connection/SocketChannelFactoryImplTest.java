/*
 * Exercises the socket channel factory against a real loopback listener on an ephemeral port. One
 * test connects directly, then uses the same listener as an HTTP proxy whose background task
 * records the CONNECT request line and grants the tunnel, then connects to a freed port to provoke
 * a refusal. The other two tests check cleanup on failure: repeated failed local binds must not
 * leave file descriptors open, and a proxy's refusal must lead the client to close its connection
 * to the proxy.
 */
package com.dortaria.diffusion.comms.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.proxy.HTTPProxyNegotiator;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Outbound TCP connections: straight to a listener, through an HTTP proxy's CONNECT, and a
 * refused one.
 */
class SocketChannelFactoryImplTest {

    /**
     * Builds loopback server details for the given port with a connection timeout of 5000, which
     * bounds how long a failing connect can wait.
     */
    private static ServerDetailsImpl details(int port) {
        ServerDetailsImpl details = new ServerDetailsImpl(
            SessionAttributes.Transport.WEBSOCKET, "127.0.0.1", port, false, "/diffusion");
        details.setConnectionTimeout(5000);
        return details;
    }

    @Test
    void connectsDirectlyAndThroughAProxyAndReportsARefusal() throws Exception {
        SocketChannelFactoryImpl factory = new SocketChannelFactoryImpl();
        // Port 0 lets the system pick a free port; the backlog of 5 lets the direct and the
        // proxied connection both wait to be accepted, since the background task only starts
        // accepting after the direct channel is closed.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int port = listener.getLocalPort();

            try (SocketChannel channel = factory.connect(details(port))) {
                assertEquals(port, ((InetSocketAddress) channel.getRemoteAddress()).getPort());
            }

            // The listener plays the proxy: it reads the CONNECT request and grants the tunnel.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                // The first connection waiting is the direct one above.
                try (Socket direct = listener.accept(); Socket proxied = listener.accept()) {
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(proxied.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line = in.readLine();
                    // Skips the headers up to the blank line that ends the request; if the stream
                    // closes early, readLine returns null, the loop throws, and the future fails.
                    while (!in.readLine().isEmpty()) {
                        // headers
                    }
                    proxied.getOutputStream().write(
                        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    proxied.getOutputStream().flush();
                    return line;
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Nothing needs to listen on 4711: with a proxy connector set, the factory reaches the
            // server through the proxy, which only learns the target from the CONNECT line.
            ServerDetailsImpl viaProxy = details(4711);
            viaProxy.setProxyConnector(
                new HTTPProxyNegotiator("127.0.0.1", port, null, 5000, 8192, 8192));
            try (SocketChannel tunnel = factory.connect(viaProxy)) {
                assertTrue(tunnel.isConnected());
            }
            // get waits for the background task, so a failure there surfaces here; the request
            // line names the target from the server details, not the proxy's address.
            assertEquals("CONNECT 127.0.0.1:4711 HTTP/1.1", request.get());
        }

        int closedPort;
        // Binding and then closing a socket yields a port number with no listener, so connecting
        // to it is refused.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        assertThrows(ConnectionException.class, () -> factory.connect(details(closedPort)));
    }

    @Test
    void closesTheChannelWhenTheLocalBindFails() throws Exception {
        SocketChannelFactoryImpl factory = new SocketChannelFactoryImpl();
        // The cast needs a platform whose operating system bean is the Unix variant; elsewhere it
        // throws ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerDetailsImpl details = details(busy.getLocalPort());
            // Binding the client's local end to the address the listener already holds makes every
            // connect attempt fail at the bind step.
            details.setLocalSocketAddress(busy.getLocalSocketAddress());

            long before = os.getOpenFileDescriptorCount();
            for (int i = 0; i < 20; i++) {
                assertThrows(ConnectionException.class, () -> factory.connect(details));
            }
            long leaked = os.getOpenFileDescriptorCount() - before;
            // Twenty failures that each kept a channel would leak about twenty descriptors; the
            // bound of 10 leaves room for descriptors opened by other activity in the JVM.
            assertTrue(leaked < 10, leaked + " descriptors left open by 20 failed binds");
        }
    }

    @Test
    void closesTheProxyConnectionWhenTheProxyRefusesTheTunnel() throws Exception {
        SocketChannelFactoryImpl factory = new SocketChannelFactoryImpl();
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The listener plays a proxy that refuses the CONNECT request, then waits for the
            // client to close its end.
            CompletableFuture<Boolean> closedByClient = CompletableFuture.supplyAsync(() -> {
                try (Socket proxied = listener.accept()) {
                    proxied.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(proxied.getInputStream(), StandardCharsets.ISO_8859_1));
                    while (!in.readLine().isEmpty()) {
                        // request line and headers
                    }
                    proxied.getOutputStream().write(
                        "HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    proxied.getOutputStream().flush();
                    try {
                        // A read returning -1 means the client closed its end after the 403; if
                        // nothing arrives within the 5000 millisecond socket timeout, the
                        // connection is taken as still open.
                        return in.read() == -1;
                    }
                    catch (SocketTimeoutException e) {
                        return false;
                    }
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            HTTPProxyAuthentication.ChallengeHandler noAuthentication =
                new HTTPProxyAuthentication.ChallengeHandler() {
                    @Override
                    public Map<String, String> getResponse(Map<String, String> challenge) {
                        return null;
                    }

                    @Override
                    public int getMaximumConversations() {
                        return 1;
                    }
                };
            ServerDetailsImpl viaProxy = details(4711);
            viaProxy.setProxyConnector(new HTTPProxyNegotiator(
                "127.0.0.1", listener.getLocalPort(), noAuthentication, 5000, 8192, 8192));
            assertThrows(ConnectionException.class, () -> factory.connect(viaProxy));
            assertTrue(closedByClient.get(), "the refused proxy connection is still open");
        }
    }
}
