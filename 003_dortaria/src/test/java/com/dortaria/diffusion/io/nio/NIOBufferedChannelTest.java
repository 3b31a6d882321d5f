/*
 * Fills the socket buffers between a non-blocking client and a peer that never reads, then checks
 * that NIOBufferedChannel.write fails with MessageChannelException once its write timeout runs
 * out. The server socket, client and peer are closed by try-with-resources whatever the outcome.
 */
package com.dortaria.diffusion.io.nio;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.io.message.MessageChannelException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

/**
 * Writes to a peer that does not read.
 */
class NIOBufferedChannelTest {

    @Test
    void shortWriteTimeoutTimesOutAPendingWrite() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Set on the listening socket before bind, so the accepted peer also gets the small
            // receive buffer.
            server.socket().setReceiveBufferSize(4096);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel client = SocketChannel.open(server.getLocalAddress());
                    SocketChannel peer = server.accept()) {
                client.socket().setSendBufferSize(4096);
                // Non-blocking, so a write that cannot go through returns early instead of
                // blocking the test thread.
                client.configureBlocking(false);

                NIOBufferedChannel channel = new NIOBufferedChannel(client, 1024);
                channel.setWriteTimeout(50);

                MessageChannelException ex = assertThrows(MessageChannelException.class,
                        () -> channel.write(ByteBuffer.allocate(8 * 1024 * 1024)));
                // A null cause means the channel raised the exception itself rather than wrapping
                // a socket error.
                assertNull(ex.getCause());
            }
        }
    }
}
