package com.dortaria.diffusion.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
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
}
