/*
 * Checks that when the server reads a poll request and then closes the connection without
 * answering, the polling channel sends a new POST poll on a fresh connection. It builds a real
 * selector and an inbound pool with one thread, and stubs the collaborator interfaces with dynamic
 * proxies. Its multiplexer stub handles each event at once on the calling thread. A server socket
 * on a free localhost port plays the server: it accepts the first connection in blocking mode,
 * reads and drops it, then looks for a second connection without blocking.
 */
package com.dortaria.diffusion.comms.connection;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.http.PollingClientMessageChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.NetworkStatisticsCollector;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.selector.lockfree.LockFreeSelectorFactory;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactoryImpl;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPoolImpl;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * A polling client whose poll connection the server ends.
 */
class PollConnectionEndTest {

    @SuppressWarnings("unchecked")
    @Test
    void aPollConnectionTheServerEndsIsFollowedByAPollOnANewConnection() throws Exception {
        final UnifiedSelector selector = new LockFreeSelectorFactory().createUnifiedSelector("test selector");
        selector.start();
        final ExecutionPoolImpl inbound = new ExecutionPoolImpl("test inbound", 1, 100, (task, queue, thread) -> { });
        inbound.start();
        final ThreadSafeBufferPool buffers = new ThreadSafeBufferPool(1, 1, 16, 0, "test");
        final NetworkContext context = new NetworkContext(selector, buffers, stub(NetworkStatisticsCollector.class,
            Map.of()));
        // The state stub hands out the shared buffer pool from getByteBufferPool and answers null
        // to every other method.
        final MultiplexerState state = stub(MultiplexerState.class, Map.of("getByteBufferPool", args -> buffers));
        // A multiplexer that runs each event at once, on the thread that enqueues it
        final OutboundMultiplexerClient client = new OutboundMultiplexerClient(
            stub(Multiplexer.class, Map.of(
                "enqueueEvent", args -> {
                    ((MultiplexerEvent<MultiplexerState>) args[0]).handleEvent(state);
                    return null;
                },
                "dispatchInNonMultiplexerThread", args -> {
                    ((Runnable) args[0]).run();
                    return null;
                })),
            () -> 0L,
            new ClientOutboundMessageQueueFactoryImpl().create(OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION),
            0);
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0))) {
            // Polling transport to the test server's port, with the path /diffusion that both
            // request lines are checked against.
            final ServerDetails details = new ServerDetailsImpl(SessionAttributes.Transport.HTTP_POLLING, "localhost",
                ((InetSocketAddress) server.getLocalAddress()).getPort(), false, "/diffusion");
            final NetworkChannelFactory factory = new NetworkChannelFactoryImpl();
            final PollingClientMessageChannel channel = PollingClientMessageChannel.createPollingClientMessageChannel(
                1 << 20, context,
                new ConnectionInfo(InternalConnectionType.HTTP_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                    ProtocolVersion.CURRENT_VERSION, Integer.MAX_VALUE),
                factory.createChannel(details, null, context), factory, null,
                new SessionTokenImpl(new byte[] {1, 2, 3}), null, details, inbound, client,
                stub(MessageChannelListener.class, Map.of("inboundThreadAffinityKey", args -> "key")));
            selector.registerForInitialRead(inbound, 1024, channel, null);

            // The server reads the poll, then ends its connection without an answer
            final SocketChannel first = server.accept();
            // readRequest returns once the blank line that ends the headers arrives, so only the
            // request line is checked.
            assertTrue(readRequest(first).startsWith("POST /diffusion"));
            first.close();

            // From here accept returns null at once while no connection is pending.
            server.configureBlocking(false);
            SocketChannel second = null;
            // Up to 100 tries 50 ms apart, about five seconds, before the assertion below fails.
            for (int i = 0; i < 100 && second == null; i++) {
                Thread.sleep(50);
                second = server.accept();
            }
            assertNotNull(second, "no poll on a new connection");
            // Blocking mode makes readRequest wait for data; a non-blocking read could return 0
            // and end its loop early.
            second.configureBlocking(true);
            assertTrue(readRequest(second).startsWith("POST /diffusion"));
            second.close();
        }
        finally {
            selector.stop(5000L);
            inbound.stop();
        }
    }

    private static String readRequest(SocketChannel connection) throws Exception {
        // The request must fit in 4096 bytes. Reads accumulate in one buffer, and everything read
        // so far is decoded again after each read.
        final ByteBuffer buffer = ByteBuffer.allocate(4096);
        String request = "";
        // The loop stops at the blank line, or when a read returns -1 or 0. An empty string comes
        // back if the peer closes before sending anything.
        while (!request.contains("\r\n\r\n") && connection.read(buffer) > 0) {
            request = new String(buffer.array(), 0, buffer.position(), StandardCharsets.US_ASCII);
        }
        return request;
    }

    /**
     * Each call is answered by the function registered under the method's name, given the call's
     * arguments. Unlisted methods return null, which works for void and reference return types but
     * not for primitive ones.
     */
    private static <T> T stub(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.getOrDefault(method.getName(), a -> null).apply(args)));
    }
}
