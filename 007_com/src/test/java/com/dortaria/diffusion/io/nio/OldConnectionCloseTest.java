/*
 * Starts a lock-free selector and an inbound execution pool, registers a proxied read handler
 * whose channel is one connection, then points the handler at a second connection and closes the
 * first. The test passes only if the handler gets no close task and the second connection stays
 * open. Between steps, awaitSelector queues a request on the selector and waits up to 5 seconds
 * for it to run, so the checks come after the selector has had a turn.
 */
package com.dortaria.diffusion.io.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.io.selector.lockfree.LockFreeSelectorFactory;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPoolImpl;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The close of a connection whose handler has moved on to a new connection, as a polling client's
 * poll channel does when it polls again on a new connection.
 */
class OldConnectionCloseTest {

    @Test
    void theLateCloseOfAnOldConnectionDoesNotCloseTheHandlersNewConnection() throws Exception {
        final LockFreeSelectorFactory selectors = new LockFreeSelectorFactory();
        final UnifiedSelector selector = selectors.createUnifiedSelector("test selector");
        selector.start();
        final ExecutionPoolImpl inbound = new ExecutionPoolImpl("test inbound", 1, 100, (task, queue, thread) -> { });
        inbound.start();
        final NetworkContext context = new NetworkContext(selector, new ThreadSafeBufferPool(1, 1, 16, 0, "test"),
            stub(NetworkStatisticsCollector.class));
        // Port 0 makes the operating system pick a free port, and try-with-resources closes the
        // server socket on every path.
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0))) {
            final NetworkChannel old = new NetworkChannel(SocketChannel.open(server.getLocalAddress()), context);
            final NetworkChannel current = new NetworkChannel(SocketChannel.open(server.getLocalAddress()), context);
            // A one-element array lets the proxy read the channel the test swaps later, so
            // getChannel reports whatever it holds at the time of the call.
            final NetworkChannel[] handlerChannel = {old};
            final List<String> closes = new CopyOnWriteArrayList<>();
            final ReadChannelHandler handler = (ReadChannelHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ReadChannelHandler.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getChannel": return handlerChannel[0];
                        case "inboundThreadAffinityKey": return "key";
                        case "isConnectionHandler": return false;
                        // Both close methods fall through to one branch that records the method's
                        // name; any entry fails the empty-list assertion.
                        case "closeTask": case "closeTaskOnError": closes.add(m.getName()); return null;
                        default: return null;
                    }
                });
            selector.registerForInitialRead(inbound, 1024, handler, null);
            awaitSelector(selector);
            final CountDownLatch firstRead = new CountDownLatch(1);
            // Waits, within 5 seconds, for a task queued on the inbound pool under the handler's
            // affinity key to run.
            inbound.execute("key", firstRead::countDown);
            assertTrue(firstRead.await(5, TimeUnit.SECONDS));

            // The handler reads a new connection now, and the old one is closed
            handlerChannel[0] = current;
            // The handler already reports the current channel, so this close of the old one must
            // not reach it.
            old.close();
            awaitSelector(selector);

            assertEquals(List.of(), closes);
            assertTrue(current.isOpen());
            current.close();
        }
        finally {
            // Runs even when an assertion fails, so the selector and pool threads stop after every
            // run.
            selector.stop(5000L);
            inbound.stop();
        }
    }

    private static void awaitSelector(UnifiedSelector selector) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        selector.request(s -> done.countDown());
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static <T> T stub(Class<T> type) {
        // Every method of the proxy returns null, which is enough for a statistics collector the
        // test never checks.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> null));
    }
}
