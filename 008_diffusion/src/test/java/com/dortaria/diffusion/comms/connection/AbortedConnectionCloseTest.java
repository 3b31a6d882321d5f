/*
 * Reproduces a close of a client message channel that happens while its listener is being swapped.
 * It checks that the channel is still unregistered from the multiplexer and that the post-close
 * action still runs, in that order. A stubbed Multiplexer handles each enqueued event at once
 * against a stubbed MultiplexerState that records calls to unregister. The MessageChannelImpl
 * subclass closes itself inside setListener and writes nothing. The local stub helper builds
 * interface proxies that answer by method name and return null for any other method.
 */
package com.dortaria.diffusion.comms.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactoryImpl;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The close of a client's connection that read the server's abort.
 */
class AbortedConnectionCloseTest {

    @SuppressWarnings("unchecked")
    @Test
    void aChannelClosedByTheInboundThreadBetweenTheCheckAndTheListenerSwapStillUnregistersAndRunsThePostCloseAction() {
        final List<String> done = new ArrayList<>();
        // register always gives identity 0, and unregister records in done that it happened.
        final MultiplexerState state = stub(MultiplexerState.class, Map.of(
            "register", args -> 0,
            "unregister", args -> done.add("unregistered")));
        // Events enqueued on the multiplexer run synchronously on the test thread, so the order in
        // done follows the order of the calls.
        final OutboundMultiplexerClient client = new OutboundMultiplexerClient(
            stub(Multiplexer.class, Map.of("enqueueEvent", args -> {
                ((MultiplexerEvent<MultiplexerState>) args[0]).handleEvent(state);
                return null;
            })),
            () -> 0L,
            new ClientOutboundMessageQueueFactoryImpl().create(OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION),
            0);
        // Closing the network channel's outbound side completes at once, so the close is never
        // held back waiting on it.
        final NonBlockingWritableNetworkChannel network = stub(NonBlockingWritableNetworkChannel.class,
            Map.of("nonBlockingCloseOutbound", args -> CompletableFuture.completedFuture(0)));
        final MessageChannelImpl channel = new MessageChannelImpl(
            new ConnectionInfo(InternalConnectionType.HTTP_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION, 0),
            0, client, stub(MessageChannelListener.class, Map.of())) {

            @Override
            public void setListener(MessageChannelListener listener) {
                // The inbound thread, having read the abort, closes the channel just before the swap
                close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
                super.setListener(listener);
            }

            @Override
            protected void writeBufferComplete() {
            }

            @Override
            protected NonBlockingWritableNetworkChannel getChannel() {
                return network;
            }

            @Override
            protected void doSendMessages(MultiplexerState s, Message m, MessageChannelFeeder f, long t,
                                          MultiplexerExecutor e) {
            }
        };
        // The channel is handed to the client before the close is asked for.
        client.completeConnection(channel);

        // What OutboundConnectionImpl.abort asks when the abort is read
        client.closeMessageChannelAndUnregister(() -> done.add("postCloseAction"));

        // Unregistering must come first and the post-close action must run exactly once, even
        // though the channel was already closed when the listener was swapped.
        assertEquals(List.of("unregistered", "postCloseAction"), done);
    }

    /**
     * Any method missing from answers returns null, which would fail on unboxing for a primitive
     * return type. So any method returning a primitive must have an answer.
     */
    private static <T> T stub(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.getOrDefault(method.getName(), a -> null).apply(args)));
    }
}
