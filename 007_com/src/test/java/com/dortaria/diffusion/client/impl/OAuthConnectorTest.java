/*
 * Starts a loopback HTTP server whose /token handler records each request method and replies 200
 * with a JSON access token. It then checks that a token request configured as GET yields that
 * token and reaches the server as exactly one GET.
 */
package com.dortaria.diffusion.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The gateway's request for an OAuth access token.
 */
class OAuthConnectorTest {

    @Test
    void aTokenRequestConfiguredAsGetIsSentAsGet() throws Exception {
        final List<String> methods = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which the URL later reads back from the bound
        // address.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", exchange -> {
            methods.add(exchange.getRequestMethod());
            final byte[] body = "{\"access_token\":\"abc\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/token");

            assertEquals("abc", new GatewayImplementation.OAuthConnectorImpl().getToken(url, "GET", Map.of(), ""));
            // Comparing the whole list also fails if the request arrived more than once.
            assertEquals(List.of("GET"), methods);
        }
        finally {
            server.stop(0);
        }
    }
}
