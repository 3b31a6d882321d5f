/*
 * Builds ServerMultiplexerClientImpl instances over an HTTPMessageChannel whose network connection
 * is a stub that records response bodies and closes. It drives them through the order of events a
 * polling client meets: registration, connection, values sent and polls arriving. The multiplexer
 * stubs run each event at once against a stub state, so each step completes before the next line
 * runs. The first three tests read their results straight from the connection stub. The last
 * builds a whole session with ClientFactory, loses its connection, and sends a raw poll through
 * ClientService to find the reconnect header on the response. value() makes the one-byte topic
 * values these tests send.
 */
package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.clients.impl.SessionStubs.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.ClientServiceConfigImpl;
import com.dortaria.diffusion.api.internal.config.ConnectorConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.HTTPRequestParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.webserver.services.clientservice.ClientService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * An HTTP polling session between two of its client's polls: closed by the server, past its queue limit,
 * after a poll that waited through an idle spell, or awaiting reconnection after its client went without a poll.
 */
class HTTPPollingSessionTest {

    @Test
    void aPollReachingASessionClosedWithNoPollToCarryItsAbortIsAnsweredWithTheAbort() throws Exception {
        // This state has no answers, so every call on it gets a default.
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of());
        final ServerMultiplexerClientImpl client =
            client(state, OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION);
        // The client's keep-alive connection: its connection request and polls come on it
        final List<Object> sent = new ArrayList<>();
        // With false the connection has no nonBlockingFlush answer, so a flush gets the stub's
        // default.
        final NonBlockingWritableNetworkChannel connection = keepAliveConnection(sent, false);
        final InternalHTTPRequest request =
            stub(InternalHTTPRequest.class, Map.of("getTimestamp", SystemTime.currentTimeMillis()));
        final HTTPMessageChannel channel =
            channel(client, connection, request, stub(MessageChannelListener.class, Map.of()));
        // Registration with the state comes before completeConnection, as in every test here.
        client.register(state);
        client.completeConnection(channel, null);

        // Closed by the server between two polls, then the poll on its way reaches the session
        client.unregisterAndSendAbort(AbortNotificationMessage.INSTANCE);
        // The poll that arrives after the close takes the abort as its response body, then the
        // connection closes, giving the two entries checked below.
        client.setLastPollRequest(channel, connection, request);

        // The first entry is the response body as keepAliveConnection records it, and the second
        // is the outbound close.
        assertEquals(List.of("AAAAABw=", "closed"), sent);
    }

    @Test
    void aSessionPastItsQueueLimitWithNoPollWaitingIsClosedAndItsNextPollGetsTheAbort() throws Exception {
        // No other client to process while the session waits for room
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            "getLastTime", (SessionStubs.Answer) args -> SystemTime.currentTimeMillis(),
            "processClient", Long.MAX_VALUE));
        // The maximum queue size is 2, so the third value, sent while no poll is waiting, passes
        // the limit.
        final ServerMultiplexerClientImpl client =
            client(state, OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION.withMaximumQueueSize(2));
        // The client's keep-alive connection: its last poll is answered, nothing is pending on it
        final List<Object> seen = new ArrayList<>();
        // With true, flush answers true, as for a connection with nothing pending.
        final NonBlockingWritableNetworkChannel connection = keepAliveConnection(seen, true);
        final InternalHTTPRequest request =
            stub(InternalHTTPRequest.class, Map.of("getTimestamp", SystemTime.currentTimeMillis()));
        // The session is told of the close
        final MessageChannelListener session = stub(MessageChannelListener.class, Map.of(
            "messageChannelClosed", (SessionStubs.Answer) args -> seen.add(args[1])));
        final HTTPMessageChannel channel = channel(client, connection, request, session);
        client.register(state);
        client.completeConnection(channel, null);

        // Three values with no poll waiting, then the client's next poll
        for (int i = 0; i < 3; i++) {
            // Values 0 and 1 fill the queue; value 2 exceeds it and closes the session with
            // MESSAGE_QUEUE_LIMIT_REACHED.
            client.sendMessage(value(i));
        }
        // The next poll gets the abort body, then the connection closes, in the order checked
        // below.
        client.setLastPollRequest(channel, connection, request);

        assertEquals("[MESSAGE_QUEUE_LIMIT_REACHED, AAAAABw=, closed]", seen.toString());
    }

    @Test
    void aValueComingAfterAPollThatWaitedLongWasAnsweredWaitsForTheNextPoll() throws Exception {
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of());
        final ServerMultiplexerClientImpl client =
            client(state, OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION);
        final List<String> sent = new ArrayList<>();
        // This connection records "response" for each immediate write and "closed" for a close,
        // without reading the bodies.
        final NonBlockingWritableNetworkChannel connection = stub(NonBlockingWritableNetworkChannel.class, Map.of(
            "bufferForWriting", (SessionStubs.Answer) args -> ByteBuffer.allocate((Integer) args[1]),
            "nonBlockingWriteImmediate", (SessionStubs.Answer) args -> sent.add("response"),
            "close", (SessionStubs.Answer) args -> sent.add("closed")));
        // Every process call gets this same time, so the session is judged at one instant
        // throughout.
        final long now = SystemTime.currentTimeMillis();
        // A poll that came 9 s ago and has waited since
        final InternalHTTPRequest poll = stub(InternalHTTPRequest.class, Map.of("getTimestamp", now - 9000));
        final HTTPMessageChannel channel =
            channel(client, connection, poll, stub(MessageChannelListener.class, Map.of()));
        client.register(state);
        client.completeConnection(channel, null);
        // The poll is set after connecting, so the first value finds it waiting.
        client.setLastPollRequest(channel, connection, poll);

        // The first value answers the poll, the second comes before the client's next poll
        for (int i = 0; i < 2; i++) {
            client.sendMessage(value(i));
            // With i = 0, processing writes the value to the waiting poll; with i = 1 no poll is
            // left, so the value stays queued.
            client.process(state, now);
        }
        // A fresh poll stamped with the current time; processing after it writes the queued value.
        client.setLastPollRequest(channel, connection,
            stub(InternalHTTPRequest.class, Map.of("getTimestamp", SystemTime.currentTimeMillis())));
        client.process(state, now);

        // Two responses and no close: the first poll's 9 s wait did not end the session.
        assertEquals(List.of("response", "response"), sent);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPollReachingASessionAwaitingReconnectionTellsItsClientToReconnect() throws Exception {
        // The multiplexer runs each event at once, and processes a client as soon as it is queued
        final List<ServerMultiplexerState> state = new ArrayList<>();
        // The state is kept in a list so the lambda can refer to it while it is being built;
        // queueForProcessing processes the client at once against that same state.
        state.add(stub(ServerMultiplexerState.class, Map.of("queueForProcessing", (SessionStubs.Answer) args ->
            ((MultiplexerClientState) args[0]).process(state.get(0), SystemTime.currentTimeMillis()))));
        // The multiplexer handles each event at once and supplies a statistics shard for the
        // session's queue.
        final ServerMultiplexer multiplexer = stub(ServerMultiplexer.class, Map.of(
            "enqueueEvent", (SessionStubs.Answer) args -> {
                ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state.get(0));
                return null;
            },
            "getSessionClassStatistics", new SessionClassStatistics().newMultiplexerShard()));
        final ConnectorConfigImpl connector = (ConnectorConfigImpl) new ServerConfigImpl().addConnector("client");
        // The keep-alive is 10 s, longer than the 9 s since the answered poll below.
        connector.getReconnect().setKeepAlive(10_000);
        final ClientServiceConfigImpl config = new ClientServiceConfigImpl("client");
        // ClientFactory takes the stub multiplexer and builds the session with a conflating queue,
        // the connector configuration and the default queue configuration.
        final ClientPackageInterface session = new ClientFactory(
            stub(MultiplexerManager.class, Map.of("nextMultiplexer", multiplexer)), new ConflatingMessageQueueFactory())
            .create(stub(ConnectorContext.class, Map.of("getConfiguration", connector,
                "getQueueConfiguration", OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION)), stub(ClientContext.class, Map.of()),
                new ConnectionInfo(InternalConnectionType.HTTP_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                    ProtocolVersion.CURRENT_VERSION, 5000),
                Map.of("$SessionId", "0bbfd16a93fb483b-0000000000000003", "$Principal", ""));
        // Its client's last poll came 9 s ago and was answered: the next value finds the connection lost
        final InternalHTTPRequest answered = stub(InternalHTTPRequest.class, Map.of("getTimestamp",
            SystemTime.currentTimeMillis() - 9000));
        // The channel factory wraps a keep-alive connection whose records are thrown away,
        // together with the poll that was already answered.
        session.completeConnection(ProtocolVersion.CURRENT_VERSION, stub(InboundHandshake.class, Map.of()),
            (info, multiplexerClient, listener, size) -> new HTTPMessageChannel(info, config,
                keepAliveConnection(new ArrayList<>(), false), answered, 65536, null, multiplexerClient, listener));
        session.send(value(0));

        // The client polls again, unaware
        final List<ByteBuffer> responses = new ArrayList<>();
        // A raw HTTP poll that carries the session's token in c and the protocol version byte in
        // v, parsed below as a request read from the network would be.
        final ByteBuffer poll = StandardCharsets.US_ASCII.encode("POST /diffusion HTTP/1.1\r\nm: 1\r\nc: "
            + session.getSessionToken() + "\r\nv: " + ProtocolVersion.CURRENT_VERSION.asByte() + "\r\n\r\n");
        // Anything written back for this request goes through this channel stub into responses.
        final InternalHTTPRequest request = HTTPRequestParser.parseHTTPRequest(
            stub(WritableNetworkChannel.class, Map.of("write", (SessionStubs.Answer) args -> {
                responses.add((ByteBuffer) args[0]);
                return 0;
            })), uri -> Integer.MAX_VALUE, HTTPHeaders.parseBuffer(poll), poll, 0);
        // The session is put in a ClientSessionsImpl so the client manager stub can hand it to the
        // service.
        final ClientSessionsImpl sessions = new ClientSessionsImpl();
        sessions.put(session);
        // ClientService reaches the connector configuration and the client manager through the
        // connection handler stub, and through the manager the sessions that hold this session.
        new ClientService(config, null, null, 65536,
            ChainBuilder.createPlasticClassPool(getClass().getClassLoader()), new MessageFromClientParser(), null, null,
            stub(ClientInfoSource.class, Map.of("getClientInfo", (SessionStubs.Answer) args -> null)))
            .processRequest(stub(HTTPConnectionHandler.class, Map.of("getConnector", stub(Connector.class, Map.of(
                "getConfig", connector,
                "getClientManager", stub(ClientManager.class, Map.of("getClientSessions", sessions)))))), request, poll);

        final List<String> reconnect = new ArrayList<>();
        // Each written response is parsed for its diffusion-connection header; exactly one
        // response, with the value reconnect, must have been written.
        for (ByteBuffer response : responses) {
            reconnect.add(HTTPHeaders.parseBuffer(response).find("diffusion-connection"));
        }
        assertEquals(List.of("reconnect"), reconnect);
    }

    @SuppressWarnings("unchecked")
    private static ServerMultiplexerClientImpl client(ServerMultiplexerState state, OutboundQueueConfiguration queue) {
        // Builds a client whose multiplexer runs each event at once against the given state, with
        // a conflating queue made from the given queue configuration.
        return new ServerMultiplexerClientImpl(
            stub(ServerMultiplexer.class, Map.of("enqueueEvent", (SessionStubs.Answer) args -> {
                ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state);
                return null;
            })),
            stub(ServerMultiplexerClientCallbacks.class, Map.of()),
            new ConflatingMessageQueueFactory().create(queue,
                stub(ServerOutboundMessageQueueFactory.Callbacks.class, Map.of()),
                new SessionClassStatistics().newMultiplexerShard()),
            0);
    }

    /**
     * A connection that records the body of each response, written whole, and its close.
     */
    private static NonBlockingWritableNetworkChannel keepAliveConnection(List<Object> seen, boolean flushes) {
        // Copied into a HashMap because Map.of is immutable and the flush answer may be added
        // below.
        final Map<String, Object> answers = new HashMap<>(Map.of(
            "bufferForWriting", (SessionStubs.Answer) args -> ByteBuffer.allocate((Integer) args[1]),
            "nonBlockingWriteImmediate", (SessionStubs.Answer) args -> {
                final String response = StandardCharsets.US_ASCII.decode((ByteBuffer) args[0]).toString();
                // Only the body after the blank line that ends the headers is recorded.
                seen.add(response.substring(response.indexOf("\r\n\r\n") + 4));
                return true;
            },
            "nonBlockingCloseOutbound", (SessionStubs.Answer) args -> {
                seen.add("closed");
                // The close completes at once.
                return CompletableFuture.completedFuture(0);
            }));
        if (flushes) {
            answers.put("nonBlockingFlush", true);
        }
        return stub(NonBlockingWritableNetworkChannel.class, answers);
    }

    private static HTTPMessageChannel channel(ServerMultiplexerClientImpl client,
        NonBlockingWritableNetworkChannel connection, InternalHTTPRequest request, MessageChannelListener listener)
        throws Exception {
        // A channel for an HTTP Java client on the given connection and request, which reports to
        // the given client and listener.
        return new HTTPMessageChannel(
            new ConnectionInfo(InternalConnectionType.HTTP_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION, 0),
            new ClientServiceConfigImpl("client"), connection, request, 65536, null, client, listener);
    }

    private static Message value(int i) {
        // Every value is for topic 7, with the single byte i as its data, in the uncompressed
        // format.
        final MessageMultiplexerTopic topic = stub(MessageMultiplexerTopic.class, Map.of("getTopicId", 7));
        return new TopicLoadMessage(topic, IBytes.toIBytes(new byte[] {(byte) i}))
            .messageFor(TopicMessageFormat.UNCOMPRESSED_FORMAT);
    }
}
