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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An HTTP polling session whose poll waited through an idle spell.
 */
class IdlePollTest {

    @SuppressWarnings("unchecked")
    @Test
    void aValueComingAfterAPollThatWaitedLongWasAnsweredWaitsForTheNextPoll() throws Exception {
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
        final List<String> sent = new ArrayList<>();
        final NonBlockingWritableNetworkChannel connection = stub(NonBlockingWritableNetworkChannel.class, Map.of(
            "bufferForWriting", (SessionStubs.Answer) args -> ByteBuffer.allocate((Integer) args[1]),
            "nonBlockingWriteImmediate", (SessionStubs.Answer) args -> sent.add("response"),
            "close", (SessionStubs.Answer) args -> sent.add("closed")));
        final long now = SystemTime.currentTimeMillis();
        // A poll that came 9 s ago and has waited since
        final InternalHTTPRequest poll = stub(InternalHTTPRequest.class, Map.of("getTimestamp", now - 9000));
        final HTTPMessageChannel channel = new HTTPMessageChannel(
            new ConnectionInfo(InternalConnectionType.HTTP_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION, 0),
            new ClientServiceConfigImpl("client"), connection, poll, 65536, null, client,
            stub(MessageChannelListener.class, Map.of()));
        client.register(state);
        client.completeConnection(channel, null);
        client.setLastPollRequest(channel, connection, poll);
        final MessageMultiplexerTopic topic = stub(MessageMultiplexerTopic.class, Map.of("getTopicId", 7));

        // The first value answers the poll, the second comes before the client's next poll
        for (int i = 0; i < 2; i++) {
            client.sendMessage(new TopicLoadMessage(topic, IBytes.toIBytes(new byte[] {(byte) i}))
                .messageFor(TopicMessageFormat.UNCOMPRESSED_FORMAT));
            client.process(state, now);
        }
        client.setLastPollRequest(channel, connection,
            stub(InternalHTTPRequest.class, Map.of("getTimestamp", SystemTime.currentTimeMillis())));
        client.process(state, now);

        assertEquals(List.of("response", "response"), sent);
    }
}
