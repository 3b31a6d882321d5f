package com.dortaria.diffusion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.comms.connection.ConnectionException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A session opened through the client library's facade (E5): its components load, it connects
 * through the WebSocket transport, and a server that is not there fails the establishment.
 */
class DiffusionSessionsTest {

    @Test
    void openingASessionWhereNoServerListensFailsToEstablish() throws Exception {
        int port;
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        List<Session.State> states = new CopyOnWriteArrayList<>();

        SessionEstablishmentTransientException refused =
            assertThrows(SessionEstablishmentTransientException.class, () -> Diffusion.sessions()
                .listener((session, oldState, newState) -> states.add(newState))
                .open("ws://127.0.0.1:" + port));

        assertTrue(refused.getCause() instanceof ConnectionException, refused.toString());
        assertEquals(List.of(Session.State.CLOSED_FAILED), states);
    }
}
