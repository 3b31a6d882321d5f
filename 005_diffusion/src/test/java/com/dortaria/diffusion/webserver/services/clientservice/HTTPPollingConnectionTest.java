/*
 * Checks both ends of the HTTP polling transport without a running server. The first test opens a
 * real client session against a loopback socket that records the raw connect request and hangs up.
 * It then parses those bytes and asks HTTPRegisterConnectHandler to classify them. The second test
 * builds the Base64 body a polling channel writes for a close request and wraps it in a POST with
 * header "m: 2". Protocol12HTTPMessageParser must parse it back into the close request.
 * readRequest reads byte by byte until the headers and the Content-Length body are in.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.internal.config.ClientServiceConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.http.Protocol12HTTPMessageParser;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.HTTPRequestParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.base64.Base64OutputStream;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A Java session over HTTP polling (xhr://). The connect request the session client sends is
 * taken by the server's register handler, and the close request it sends over a polling channel
 * reaches the server as a close request.
 */
class HTTPPollingConnectionTest {

    @Test
    void theJavaClientsPollingConnectRequestIsTakenByTheRegisterHandler() throws Exception {
        final InternalHTTPRequest request;
        // Port 0 takes any free port; the backlog of 1 covers the single connection, and the
        // loopback binding accepts only local connections.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads the connect request, then hangs up without answering
            final CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    return readRequest(socket.getInputStream());
                }
                catch (Exception e) {
                    // Wrapped as unchecked because a Supplier cannot throw checked exceptions; it
                    // comes out of received.get as an ExecutionException.
                    throw new IllegalStateException(e);
                }
            });
            // The session cannot be established because the socket closes without an answer; the
            // test only needs the bytes the client sent.
            assertThrows(SessionEstablishmentException.class,
                () -> Diffusion.sessions().open("xhr://127.0.0.1:" + server.getLocalPort()));
            // Ten seconds bounds the wait if the request never arrives.
            final ByteBuffer buffer = ByteBuffer.wrap(received.get(10, TimeUnit.SECONDS));
            final HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);
            request = HTTPRequestParser.parseHTTPRequest(null, uri -> Integer.MAX_VALUE, headers, buffer, 0);
        }

        final HTTPRegisterConnectHandler registerHandler = new HTTPRegisterConnectHandler(
            new ClientServiceConfigImpl("client"),
            ChainBuilder.createPlasticClassPool(getClass().getClassLoader()),
            new MessageFromClientParser());
        // The connect request carries message type "0" in header m; the close request below uses
        // "2".
        assertEquals("0", request.getHeader("m"));
        // The handler is built only to classify the request, and it must see a Java client.
        assertEquals(InternalConnectionType.HTTP_JAVA_CLIENT, registerHandler.parseConnectionType(request));
    }

    @Test
    void aPollingClientsCloseRequestReachesTheServerAsACloseRequest() throws Exception {
        final ConnectionInfo connection = new ConnectionInfo(
            InternalConnectionType.HTTP_JAVA_CLIENT,
            ConnectionCapabilities.NO_CAPABILITIES,
            ProtocolVersion.CURRENT_VERSION,
            0);
        // The body the client's polling channel writes: each message with its polling header, in Base64
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The stream is closed before body.size() is used below, so the size covers everything it
        // writes, including what it writes on close.
        try (Base64OutputStream out = new Base64OutputStream(body)) {
            CloseRequestMessage.INSTANCE.writeWithPollingHeader(out, connection);
        }
        // Content-Length is the size of the Base64 body, the bytes after the blank line.
        final byte[] bytes = ("POST /diffusion HTTP/1.1\r\nm: 2\r\nContent-Length: " + body.size() + "\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII);
        final ByteBuffer buffer = ByteBuffer.allocate(bytes.length + body.size()).put(bytes).put(body.toByteArray());
        // flip sets the limit to what was put and the position back to 0, so parsing starts at the
        // request line.
        buffer.flip();
        final InternalHTTPRequest request = HTTPRequestParser.parseHTTPRequest(
            null, uri -> Integer.MAX_VALUE, HTTPHeaders.parseBuffer(buffer), buffer, 0);

        final List<Message> messages = new ArrayList<>();
        new Protocol12HTTPMessageParser(new MessageFromClientParser())
            .parseMessages(request, connection.getConnectionType(), messages::add);

        // Exactly one message, and assertSame requires the shared CloseRequestMessage instance
        // itself, not just an equal one.
        assertEquals(1, messages.size());
        assertSame(CloseRequestMessage.INSTANCE, messages.get(0));
    }

    /**
     * The request's header lines and as much of its body as its Content-Length gives.
     */
    private static byte[] readRequest(InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stays -1 until the blank line is seen, which keeps the loop reading.
        int contentLength = -1;
        int headerEnd = -1;
        // Before the headers end the loop always continues; after that it stops once the total
        // reaches the header length plus the body length. For example, 120 header bytes and
        // Content-Length 40 stop the loop at 160 bytes.
        while (headerEnd < 0 || out.size() < headerEnd + contentLength) {
            final int b = in.read();
            // End of stream stops reading early, and whatever arrived is returned.
            if (b < 0) {
                break;
            }
            out.write(b);
            // Checked only until the blank line is found, and at that moment the buffer ends
            // exactly at the end of the headers, so its size is the header length.
            if (headerEnd < 0 && out.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                headerEnd = out.size();
                // Zero when no Content-Length header is present, so a request without one ends at
                // the blank line.
                contentLength = 0;
                for (String line : out.toString(StandardCharsets.US_ASCII).split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // 15 is the length of "content-length:"; lower-casing the line lets the
                        // header name match in any case.
                        contentLength = Integer.parseInt(line.substring(15).trim());
                    }
                }
            }
        }
        return out.toByteArray();
    }
}
