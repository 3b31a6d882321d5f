/*
 * Drives sessions made by ClientFactory through connection, loss of connection and reconnection,
 * with SessionStubs proxies for the multiplexer, the contexts and the handshakes. The state field
 * is read by the lambdas given to the multiplexer proxy when they run, so it is assigned before
 * any event is enqueued. channel builds message channel factories whose sendMessages drains the
 * feeder into a list, so each test can compare what was written on each connection. Reconnection
 * is always startReconnection followed by completeReconnection, with a ReconnectionRequest
 * carrying the session's own token.
 */
package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.clients.impl.SessionStubs.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.ConnectorConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A session whose client reconnects to it: the messages that its client missed are sent again
 * on the new connection, once each and in the order they were first sent, and the client is asked
 * to send again only the messages that the session has not received. A session whose queue overflows
 * while it awaits its client is closed, and the client refused.
 */
class SessionReconnectionTest {

    /**
     * The lambdas read this field rather than a local variable, so they see the value each test
     * assigns. JUnit creates a new instance for each test method.
     */
    private ServerMultiplexerState state;

    /**
     * The first connection writes m1, m2 and m3. The reconnection then reports m1 as received, and
     * only m2 and m3 are expected on the second channel.
     */
    @Test
    @SuppressWarnings("unchecked")
    void theMessagesMissedByAReconnectingClientAreSentAgainOnceInOrder() throws Exception {
        // The multiplexer runs each event at once, and processes a client as soon as it is queued
        state = stub(ServerMultiplexerState.class, Map.of(
            "queueForProcessing", (SessionStubs.Answer) args -> ((MultiplexerClientState) args[0]).process(state, 0L)));
        // enqueueEvent runs each event at once on the test thread. Together with
        // queueForProcessing, this means a send is written before send returns.
        final ServerMultiplexer multiplexer = stub(ServerMultiplexer.class, Map.of(
            "enqueueEvent", (SessionStubs.Answer) args -> {
                ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state);
                return null;
            },
            "getSessionClassStatistics", new SessionClassStatistics().newMultiplexerShard()));
        // The cast depends on addConnector returning a ConnectorConfigImpl, and fails with
        // ClassCastException otherwise.
        final ConnectorConfigImpl connector = (ConnectorConfigImpl) new ServerConfigImpl().addConnector("ws");
        // Each test gives its connector a reconnection keep-alive, so that the session can be
        // reconnected after it loses its connection.
        connector.getReconnect().setKeepAlive(60_000);
        // A recovery buffer of 16 exceeds the three messages this test sends.
        connector.getReconnect().setRecoveryBufferSize(16);
        final ClientPackageInterface session = new ClientFactory(
            stub(MultiplexerManager.class, Map.of("nextMultiplexer", multiplexer)), new ConflatingMessageQueueFactory())
            .create(stub(ConnectorContext.class, Map.of("getConfiguration", connector,
                "getQueueConfiguration", OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION)), stub(ClientContext.class, Map.of()),
                new ConnectionInfo(InternalConnectionType.WEBSOCKET_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                    ProtocolVersion.CURRENT_VERSION, 5000),
                Map.of("$SessionId", "0bbfd16a93fb483b-0000000000000001", "$Principal", "admin"));

        // Collects the names written on the first connection, and the assertion below checks them.
        final List<String> first = new ArrayList<>();
        session.completeConnection(ProtocolVersion.CURRENT_VERSION, stub(InboundHandshake.class, Map.of()), channel(first));
        for (String name : List.of("m1", "m2", "m3")) {
            // Each message proxy's toString returns its name, which is what the channel records.
            session.send(stub(Message.class, Map.of("toString", name)));
        }
        // All three are already written, because the multiplexer proxy processes the client as
        // soon as it is queued.
        assertEquals(List.of("m1", "m2", "m3"), first);

        // The client has received m1 only when it reconnects
        final List<String> second = new ArrayList<>();
        session.startReconnection();
        // Given the request's last two values, 0 and 1, the session is expected to replay from
        // after m1.
        session.completeReconnection(null,
            new ReconnectionRequest(ProtocolVersion.CURRENT_VERSION, InternalConnectionType.WEBSOCKET_JAVA_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES, session.getSessionToken(), 0, 1),
            stub(InboundHandshake.class, Map.of()), channel(second), null);

        // The assertion proves m1 is not resent and m2 and m3 each appear exactly once, in their
        // original order.
        assertEquals(List.of("m2", "m3"), second);
    }

    /**
     * In this test's multiplexer proxy, enqueueEvent has no answer, so any event the session
     * enqueues is never run. Only the handshake's response is observed.
     */
    @Test
    void aReconnectingClientIsAskedForTheMessagesAfterTheLastOneReceived() throws Exception {
        final ConnectorConfigImpl connector = (ConnectorConfigImpl) new ServerConfigImpl().addConnector("ws");
        connector.getReconnect().setKeepAlive(60_000);
        final ClientImpl session = (ClientImpl) new ClientFactory(
            stub(MultiplexerManager.class, Map.of("nextMultiplexer", stub(ServerMultiplexer.class,
                Map.of("getSessionClassStatistics", new SessionClassStatistics().newMultiplexerShard())))),
            new ConflatingMessageQueueFactory())
            .create(stub(ConnectorContext.class, Map.of("getConfiguration", connector,
                "getQueueConfiguration", OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION)), stub(ClientContext.class, Map.of()),
                new ConnectionInfo(InternalConnectionType.WEBSOCKET_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                    ProtocolVersion.CURRENT_VERSION, 5000),
                Map.of("$SessionId", "0bbfd16a93fb483b-0000000000000002", "$Principal", "admin"));
        // The channel writes into a list that is never read, because this test inspects only the
        // handshake's response.
        session.completeConnection(ProtocolVersion.CURRENT_VERSION, stub(InboundHandshake.class, Map.of()), channel(new ArrayList<>()));
        // The client's first two messages reach the session before its connection is lost
        session.messageReceived(ServiceMessage.createError(1, ErrorReason.COMMUNICATION_FAILURE, ""));
        // These two identical error messages matter only as messages received by the session.
        session.messageReceived(ServiceMessage.createError(1, ErrorReason.COMMUNICATION_FAILURE, ""));

        final List<ConnectionResponse> responses = new ArrayList<>();
        session.startReconnection();
        // This request passes 1 and 0 as its last two values, the reverse of the first test.
        session.completeReconnection(null,
            new ReconnectionRequest(ProtocolVersion.CURRENT_VERSION, InternalConnectionType.WEBSOCKET_JAVA_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES, session.getSessionToken(), 1, 0),
            stub(InboundHandshake.class, Map.of("complete", (SessionStubs.Answer) args -> {
                // Captures the response the session completes the handshake with.
                responses.add((ConnectionResponse) args[0]);
                return null;
            })), channel(new ArrayList<>()), null);

        // After two messages received, the session asks the client to resume from sequence 3, one
        // past the last one it received.
        assertEquals(3, responses.get(0).getRecoverySequence());
    }

    /**
     * After its connection is lost, the session's queue overflows, which should close it.
     * Afterwards it can no longer be reconnected.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aSessionWhoseQueueOverflowsWhileAwaitingReconnectionIsClosedAndItsClientRefused() throws Exception {
        // Here queueForProcessing has no answer, so nothing drains the queue and sent messages
        // accumulate.
        state = stub(ServerMultiplexerState.class, Map.of());
        // Runs work handed off the multiplexer thread immediately, so any close it performs
        // completes within send.
        final ServerMultiplexer multiplexer = stub(ServerMultiplexer.class, Map.of(
            "enqueueEvent", (SessionStubs.Answer) args -> {
                ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state);
                return null;
            },
            "dispatchInNonMultiplexerThread", (SessionStubs.Answer) args -> {
                ((Runnable) args[0]).run();
                return null;
            },
            "getSessionClassStatistics", new SessionClassStatistics().newMultiplexerShard()));
        final ConnectorConfigImpl connector = (ConnectorConfigImpl) new ServerConfigImpl().addConnector("ws");
        connector.getReconnect().setKeepAlive(60_000);
        // Records the close reason, which is the second argument of each notifyClosed call.
        final List<ClientControl.CloseReason> closed = new ArrayList<>();
        // withMaximumQueueSize(1) limits the queue to one message, so the second send below
        // exceeds it.
        final ClientImpl session = (ClientImpl) new ClientFactory(
            stub(MultiplexerManager.class, Map.of("nextMultiplexer", multiplexer)), new ConflatingMessageQueueFactory())
            .create(stub(ConnectorContext.class, Map.of("getConfiguration", connector, "getQueueConfiguration",
                OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION.withMaximumQueueSize(1))),
                stub(ClientContext.class, Map.of("getLifecycleNotification", stub(LifecycleNotification.class,
                    Map.of("notifyClosed", (SessionStubs.Answer) args -> closed.add((ClientControl.CloseReason) args[1]))))),
                new ConnectionInfo(InternalConnectionType.WEBSOCKET_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                    ProtocolVersion.CURRENT_VERSION, 5000),
                Map.of("$SessionId", "0bbfd16a93fb483b-0000000000000003", "$Principal", "admin"));
        // The session's channel, whose output is closed as it is once its connection is lost
        session.completeConnection(ProtocolVersion.CURRENT_VERSION, stub(InboundHandshake.class, Map.of()),
            (connectionInfo, multiplexerClient, listener, maximumMessageSize) -> stub(MessageChannel.class, Map.of()));
        // Losing the connection leaves the session awaiting its client instead of closing it.
        session.messageChannelClosed(session.getMessageChannel(), MessageChannelClosedReason.CONNECTION_LOST, null);

        // Two messages for the session, which awaits reconnection, over its queue's limit of one
        session.send(stub(Message.class, Map.of()));
        // This is the message that takes the queue past its limit of one.
        session.send(stub(Message.class, Map.of()));

        // Exactly one close is expected, with reason MESSAGE_QUEUE_LIMIT_REACHED.
        assertEquals(List.of(ClientControl.CloseReason.MESSAGE_QUEUE_LIMIT_REACHED), closed);
        // Once closed, the session answers a reconnection attempt with UNKNOWN_SESSION.
        assertEquals(ResponseCode.UNKNOWN_SESSION, session.startReconnection());
    }

    /** The factory of a channel that writes every message its client has, recording its name. */
    private MessageChannelFactory<Object> channel(List<String> written) {
        // The factory ignores its arguments. The channel always accepts sends and reports its
        // output open.
        return (connectionInfo, multiplexerClient, listener, maximumMessageSize) -> stub(MessageChannel.class, Map.of(
            "prepareToSend", true,
            "isOutputOpen", true,
            "sendMessages", (SessionStubs.Answer) args -> {
                // The second argument of sendMessages is the feeder that holds the session's
                // pending messages.
                final MessageChannelFeeder feeder = (MessageChannelFeeder) args[1];
                // Peeking before each poll stops the loop as soon as the feeder is empty, so every
                // pending message is written exactly once.
                while (feeder.peekMessage() != null) {
                    written.add(feeder.pollMessage().toString());
                }
                return null;
            }));
    }
}
