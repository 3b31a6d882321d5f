package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.clients.impl.SessionStubs.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.ClientServiceConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.time.SystemTime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * An HTTP polling session closed by the server while its client's next poll is on its way.
 */
class ClosedSessionPollTest {

    @SuppressWarnings("unchecked")
    @Test
    void aPollReachingASessionClosedWithNoPollToCarryItsAbortIsAnsweredWithTheAbort() throws Exception {
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of());
        final ServerMultiplexerClientImpl client = new ServerMultiplexerClientImpl(
            stub(ServerMultiplexer.class, Map.of("enqueueEvent", (SessionStubs.Answer) args -> {
                ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state);
                return null;
            })),
            stub(ServerMultiplexerClientCallbacks.class, Map.of()),
            new ConflatingMessageQueueFactory().create(
                OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION,
                stub(ServerOutboundMessageQueueFactory.Callbacks.class, Map.of()),
                new SessionClassStatistics().newMultiplexerShard()),
            0);
        // The client's keep-alive connection: its connection request and polls come on it
        final List<String> sent = new ArrayList<>();
        final NonBlockingWritableNetworkChannel connection = stub(NonBlockingWritableNetworkChannel.class, Map.of(
            "bufferForWriting", (SessionStubs.Answer) args -> ByteBuffer.allocate((Integer) args[1]),
            "nonBlockingWriteImmediate", (SessionStubs.Answer) args -> {
                // The body of the response, written whole
                final String response = StandardCharsets.US_ASCII.decode((ByteBuffer) args[0]).toString();
                sent.add(response.substring(response.indexOf("\r\n\r\n") + 4));
                return true;
            },
            "nonBlockingCloseOutbound", (SessionStubs.Answer) args -> {
                sent.add("closed");
                return CompletableFuture.completedFuture(0);
            }));
        final InternalHTTPRequest request =
            stub(InternalHTTPRequest.class, Map.of("getTimestamp", SystemTime.currentTimeMillis()));
        final HTTPMessageChannel channel = new HTTPMessageChannel(
            new ConnectionInfo(InternalConnectionType.HTTP_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION, 0),
            new ClientServiceConfigImpl("client"), connection, request, 65536, null, client,
            stub(MessageChannelListener.class, Map.of()));
        client.register(state);
        client.completeConnection(channel, null);

        // Closed by the server between two polls, then the poll on its way reaches the session
        client.unregisterAndSendAbort(AbortNotificationMessage.INSTANCE);
        client.setLastPollRequest(channel, connection, request);

        assertEquals(List.of("AAAAABw=", "closed"), sent);
    }
}
