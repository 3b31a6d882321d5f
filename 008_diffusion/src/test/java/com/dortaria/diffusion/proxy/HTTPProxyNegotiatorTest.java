/*
 * Checks that tunnelling through an HTTP proxy fails with ProxyAuthenticationException, rather
 * than hanging, when the proxy's 407 challenge promises a longer body than it sends before
 * closing. A loopback server socket plays the proxy on a background task.
 */
package com.dortaria.diffusion.proxy;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * A tunnel through an HTTP proxy.
 */
class HTTPProxyNegotiatorTest {

    @Test
    void aProxyThatClosesBeforeItsChallengeBodyEndsFailsTheTunnel() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads the CONNECT request, then answers with a challenge whose body is cut short.
            CompletableFuture.runAsync(() -> {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Lines are read up to the blank line that ends the request's headers, so the
                    // reply is sent only after the whole CONNECT request.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // the request's header lines
                    }
                    // Content-Length says 100, but only five body bytes follow before the socket
                    // closes, so the negotiator reaches end of stream partway through the body.
                    socket.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                        + "Content-Length: 100\r\n\r\nshort").getBytes(StandardCharsets.US_ASCII));
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            final HTTPProxyNegotiator negotiator = new HTTPProxyNegotiator("127.0.0.1", proxy.getLocalPort(),
                new HTTPBasicChallengeHandler("user", "pass"), 5000, 8192, 8192);

            // The preemptive timeout turns a negotiator that keeps waiting for the rest of the
            // body into a failure after ten seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                assertThrows(ProxyAuthenticationException.class, () -> negotiator.sendConnectRequest("localhost", 80)));
        }
    }
}
