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
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.time.SystemTime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * An HTTP polling session past its queue limit between two of its client's polls.
 */
class QueueLimitPollTest {

    @SuppressWarnings("unchecked")
    @Test
    void aSessionPastItsQueueLimitWithNoPollWaitingIsClosedAndItsNextPollGetsTheAbort() throws Exception {
        // No other client to process while the session waits for room
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            "getLastTime", (SessionStubs.Answer) args -> SystemTime.currentTimeMillis(),
            "processClient", Long.MAX_VALUE));
        final ServerMultiplexerClientImpl client = new ServerMultiplexerClientImpl(
            stub(ServerMultiplexer.class, Map.of("enqueueEvent", (SessionStubs.Answer) args -> {
                ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state);
                return null;
            })),
            stub(ServerMultiplexerClientCallbacks.class, Map.of()),
            new ConflatingMessageQueueFactory().create(
                OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION.withMaximumQueueSize(2),
                stub(ServerOutboundMessageQueueFactory.Callbacks.class, Map.of()),
                new SessionClassStatistics().newMultiplexerShard()),
            0);
        // The client's keep-alive connection: its last poll is answered, nothing is pending on it
        final List<Object> seen = new ArrayList<>();
        final NonBlockingWritableNetworkChannel connection = stub(NonBlockingWritableNetworkChannel.class, Map.of(
            "nonBlockingFlush", true,
            "bufferForWriting", (SessionStubs.Answer) args -> ByteBuffer.allocate((Integer) args[1]),
            "nonBlockingWriteImmediate", (SessionStubs.Answer) args -> {
                final String response = StandardCharsets.US_ASCII.decode((ByteBuffer) args[0]).toString();
                seen.add(response.substring(response.indexOf("\r\n\r\n") + 4));
                return true;
            },
            "nonBlockingCloseOutbound", (SessionStubs.Answer) args -> {
                seen.add("closed");
                return CompletableFuture.completedFuture(0);
            }));
        final InternalHTTPRequest request =
            stub(InternalHTTPRequest.class, Map.of("getTimestamp", SystemTime.currentTimeMillis()));
        // The session is told of the close
        final MessageChannelListener session = stub(MessageChannelListener.class, Map.of(
            "messageChannelClosed", (SessionStubs.Answer) args -> seen.add(args[1])));
        final HTTPMessageChannel channel = new HTTPMessageChannel(
            new ConnectionInfo(InternalConnectionType.HTTP_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION, 0),
            new ClientServiceConfigImpl("client"), connection, request, 65536, null, client, session);
        client.register(state);
        client.completeConnection(channel, null);

        // Three values with no poll waiting, then the client's next poll
        final MessageMultiplexerTopic topic = stub(MessageMultiplexerTopic.class, Map.of("getTopicId", 7));
        for (int i = 0; i < 3; i++) {
            client.sendMessage(new TopicLoadMessage(topic, IBytes.toIBytes(new byte[] {(byte) i}))
                .messageFor(TopicMessageFormat.UNCOMPRESSED_FORMAT));
        }
        client.setLastPollRequest(channel, connection, request);

        assertEquals("[MESSAGE_QUEUE_LIMIT_REACHED, AAAAABw=, closed]", seen.toString());
    }
}
