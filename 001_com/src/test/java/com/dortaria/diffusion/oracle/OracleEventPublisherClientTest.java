package com.dortaria.diffusion.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The event publisher client against a server that answers the handshake.
 */
public class OracleEventPublisherClientTest {

    /**
     * A reply of only the delimiter is refused with an IOException, and the socket is closed.
     */
    @Test
    public void anEmptyReplyFailsAndClosesTheSocket() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            final CompletableFuture<Integer> readAfterReply = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = listener.accept()) {
                    peer.setSoTimeout(5000);
                    final InputStream in = peer.getInputStream();
                    in.readNBytes(6);
                    peer.getOutputStream().write(0);
                    return in.read();
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });

            assertThrows(IOException.class, () -> OracleEventPublisherClient.sendMessage(
                "localhost", listener.getLocalPort(), "topic", "message"));
            assertEquals(-1, readAfterReply.get(10, TimeUnit.SECONDS));
        }
    }

    /**
     * The topic and message reach the server in UTF-8, whole.
     */
    @Test
    public void textOutsideLatin1IsSentInUtf8() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            final CompletableFuture<byte[]> frame = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = listener.accept()) {
                    peer.setSoTimeout(5000);
                    final InputStream in = peer.getInputStream();
                    in.readNBytes(6);
                    peer.getOutputStream().write(new byte[] {11, 0});
                    return in.readAllBytes();
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });

            OracleEventPublisherClient.sendMessage("localhost", listener.getLocalPort(), "prices", "\u20ac 5");
            assertEquals("\n\u0001prices\u0001\u20ac 5\u0000",
                new String(frame.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8));
        }
    }
}
