/*
 * Round-trips a server ping: bytes written by one instance are parsed by the ByteBuffer
 * constructor, which must give back the same creation time and queue size.
 */
package com.dortaria.diffusion.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Server pings read back from their wire form.
 */
class ServerPingMessageImplTest {

    @Test
    void unpackedPingKeepsQueueSize() throws Exception {
        final ByteBuffer sent = new ServerPingMessageImpl(1234L, 42).getBufferForWriting(null);
        // Sized from position to limit, so only the written bytes are copied.
        final byte[] bytes = new byte[sent.remaining()];
        sent.get(bytes);

        final ServerPingMessageImpl received = new ServerPingMessageImpl(ByteBuffer.wrap(bytes));

        assertEquals(1234L, received.getCreationTime());
        assertEquals(42, received.getQueueSize());
    }
}
