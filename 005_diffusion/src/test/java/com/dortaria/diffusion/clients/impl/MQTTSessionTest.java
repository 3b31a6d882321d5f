/*
 * Tests MQTT sessions within the server's client layer, using stubs from SessionStubs.stub that
 * answer methods by name from a map of values or answers. The first two tests build a session
 * through ClientFactory via mqttSession and complete its connection with a factory lambda that
 * captures the MQTTMessageChannel the session makes. They then feed raw packet bytes to
 * handleInput and check what reaches the stubbed router or the network channel. The third test
 * drives a ServerMultiplexerClientImpl directly: the subscription's load callback yields a value,
 * the stubbed outbound queue collects what is queued, and the single queued message is serialised
 * to check it is a PUBLISH with the topic path and value.
 */
package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.clients.impl.SessionStubs.stub;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.mqtt.MQTTMessageChannel;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSourceImpl;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * MQTT 5 sessions. A PUBLISH read by the channel that an MQTT session attaches reaches the
 * router that puts it on a topic, and a subscription of an MQTT session sends it the topic's value
 * as a PUBLISH, and nothing an MQTT connection cannot carry.
 */
class MQTTSessionTest {

    /**
     * Connection info shared by all three tests: an MQTT over TCP client with no capabilities at
     * the current protocol version, given to ClientFactory.create and to the channel built in the
     * subscription test.
     */
    private static final ConnectionInfo MQTT_CONNECTION = new ConnectionInfo(
        InternalConnectionType.MQTT_TCP_CLIENT, ConnectionCapabilities.NO_CAPABILITIES, ProtocolVersion.CURRENT_VERSION, 0);

    @Test
    void aPublishReadByTheSessionsChannelReachesTheTopicUpdateRouter() throws Exception {
        // Collects one line per routed publish, with topic, format and payload text joined by
        // spaces, so a single list comparison checks all three at once.
        final List<String> published = new ArrayList<>();
        // Router stub that records each call and returns an already completed future, so nothing
        // has to complete it later.
        final MQTTTopicUpdateRouter router = (topic, format, payload) -> {
            published.add(topic + " " + format + " " + new String(payload, StandardCharsets.UTF_8));
            return CompletableFuture.completedFuture(null);
        };
        // Only the session index and the router are answered by this ClientContext stub, which is
        // all this path through session creation and packet handling asks of it.
        final ClientContext clientContext = stub(ClientContext.class, Map.of(
            "getSessionIndex", new SessionIndexImpl(),
            "getMQTTTopicUpdateRouter", router));
        // Each test passes its own session ID to mqttSession and gets a fresh SessionIndexImpl, so
        // the sessions of different tests do not share an index.
        final ClientPackageInterface session = mqttSession(clientContext, "0bbfd16a93fb483b-0000000000000001");

        // The channel the connector's factory makes for the session, with the listener the session hands it
        final MQTTMessageChannel[] channel = new MQTTMessageChannel[1];
        // completeConnection is handed a channel factory; the lambda stores the channel it builds
        // in the one-element array, because a lambda can assign into an array slot but not into a
        // local variable. The network argument is null because this test only calls handleInput on
        // the channel.
        session.completeConnection(ProtocolVersion.CURRENT_VERSION, stub(
            com.dortaria.diffusion.comms.connection.server.InboundHandshake.class, Map.of()),
            (connectionInfo, multiplexerClient, listener, maximumMessageSize) -> channel[0] = new MQTTMessageChannel(
                null, connectionInfo, 1024, 1024, maximumMessageSize, multiplexerClient,
                listener));

        // PUBLISH, QoS 1, topic "mqtt/in", packet 7, payload format indicator UTF-8, payload "hello"
        channel[0].handleInput(ByteBuffer.wrap(new byte[] {
            0x32, 19, 0, 7, 'm', 'q', 't', 't', '/', 'i', 'n', 0, 7, 2, 0x01, 0x01, 'h', 'e', 'l', 'l', 'o'}));

        // Exactly one entry, so the publish was routed once, carrying its topic, the UTF8 format
        // taken from the packet's format indicator and the payload decoded as text.
        assertEquals(List.of("mqtt/in " + MQTTPayloadFormat.UTF8 + " hello"), published);
    }

    @Test
    void aDisconnectWithAReasonCodeAndNoPropertyLengthIsReadAsADisconnect() throws Exception {
        // No router is answered here, because a DISCONNECT only needs the session index and the
        // network channel.
        final ClientContext clientContext = stub(ClientContext.class, Map.of("getSessionIndex", new SessionIndexImpl()));
        final ClientPackageInterface session = mqttSession(clientContext, "0bbfd16a93fb483b-0000000000000002");
        final MQTTMessageChannel[] channel = new MQTTMessageChannel[1];
        // A real but unconnected SocketChannel backs the NetworkChannel, so the disconnect has
        // something to close and isOpen can be checked; try-with-resources closes the socket even
        // when an assertion fails.
        try (SocketChannel socket = SocketChannel.open()) {
            // The NetworkContext gets a stub of SelectorOperations that answers nothing, and null
            // for its other two arguments.
            final NetworkChannel network = new NetworkChannel(
                socket, new NetworkContext(stub(SelectorOperations.class, Map.of()), null, null));
            session.completeConnection(ProtocolVersion.CURRENT_VERSION, stub(
                com.dortaria.diffusion.comms.connection.server.InboundHandshake.class, Map.of()),
                (connectionInfo, multiplexerClient, listener, maximumMessageSize) -> channel[0] = new MQTTMessageChannel(
                    network, connectionInfo, 1024, 1024, maximumMessageSize, multiplexerClient,
                    listener));

            // DISCONNECT, remaining length 1: reason 0x04 (disconnect with will message), no property length
            assertEquals(READ_CONTROL.complete(), channel[0].handleInput(ByteBuffer.wrap(new byte[] {(byte) 0xe0, 1, 0x04})),
                "read as a DISCONNECT, not refused as a malformed packet");
            // This is checked right after handleInput returns, so the connection is closed while
            // the DISCONNECT is being handled, not at some later point.
            assertFalse(network.isOpen(), "the connection is closed as the client asked");
        }
    }

    @Test
    void aSubscriptionSendsAnMQTTSessionTheTopicsValueAsAPublishAndNothingElse() throws Exception {
        // Captures every message the client queues; the stubbed queue answers ACCEPTED for each
        // one, so no queue limit can affect what is sent.
        final List<Message> queued = new ArrayList<>();
        // The client is built directly rather than through ClientFactory, so the test supplies the
        // queue stub whose queue method captures what is sent.
        final ServerMultiplexerClientImpl client = new ServerMultiplexerClientImpl(
            stub(com.dortaria.diffusion.multiplexer.server.ServerMultiplexer.class, Map.of()),
            stub(ServerMultiplexerClientCallbacks.class, Map.of()),
            stub(ServerOutboundMessageQueue.class, Map.of("queue", (SessionStubs.Answer) args -> {
                queued.add((Message) args[0]);
                return OutboundMessageQueue.QueueResult.ACCEPTED;
            })),
            0);
        // The state answers only getNotifySubscriptionReferenceFactory, taken from a one-way
        // service locator whose serialisation context registers the topic specification and
        // specification info serialisers. The single-message check below shows that no such
        // notification reaches the MQTT session's queue.
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            "getNotifySubscriptionReferenceFactory",
            new OneWayServiceLocatorImpl(new PicoSerialisationContextBuilder()
                .add(Protocol14TopicSpecificationSerialiser.class)
                .add(Protocol14TopicSpecificationInfoSerialiser.class)
                .build())
                .obtainOneWayService(CommonServices.NOTIFY_SUBSCRIPTION)));
        // The client is registered with the state before its channel is set and before
        // onSubscribe, and all three calls use this same state.
        client.register(state);
        // An MQTTMessageChannel with a null network and a null listener; nothing is read or
        // written through it here, and only the messages the client queues are inspected.
        client.setMessageChannel(state, new MQTTMessageChannel(null, MQTT_CONNECTION, 1024, 1024, 1024, client, null));

        // One DataTypesImpl serves both the specification factory and the encoding of the value,
        // so the topic's string type and the value's bytes agree.
        final DataTypesImpl dataTypes = new DataTypesImpl();
        final InternalTopicSpecification<?> specification =
            new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes))
                .newInternalTopicSpecification(TopicType.STRING, Collections.emptyMap());
        // The topic stub answers only getPath and getTopicSpecification, which is all the value
        // message source and the PUBLISH need from it.
        final MessageMultiplexerTopic topic = stub(MessageMultiplexerTopic.class, Map.of(
            "getPath", "mqtt/out",
            "getTopicSpecification", specification));
        // The value is the string data type's own encoding of the text, not plain UTF-8, while the
        // final assertion expects the PUBLISH payload to end with the plain UTF-8 bytes.
        final IBytes value = IBytes.toIBytes(bytes(dataTypes.string(), "from session"));
        // The load callback ignores its scope and hands the consumer exactly one value message
        // source built from the topic and the encoded value.
        final TopicLoadMessages load = (scope, consumer) ->
            consumer.accept(TopicMessageSourceImpl.createValueMessageSource(topic, value));

        client.onSubscribe(state, topic, specification, load);

        // Exactly one message, the value as a PUBLISH, and no other protocol message; the list's
        // text is used as the failure message.
        assertEquals(1, queued.size(), queued.toString());
        final MQTTMessage publish = (MQTTMessage) queued.get(0);
        // The buffer is sized by mqttSize and filled by mqttWrite, so the whole backing array is
        // the packet and its tail is the payload.
        final ByteBuffer packet = ByteBuffer.allocate(publish.mqttSize());
        publish.mqttWrite(packet);
        final byte[] bytes = packet.array();
        // The packet type is in the high four bits of the first byte; masking with 0xf0 drops the
        // flag bits, so any PUBLISH flags still give 0x30.
        assertEquals(0x30, bytes[0] & 0xf0, "PUBLISH");
        // Decoding the whole packet as UTF-8 only serves to search for the topic path's bytes
        // somewhere in it.
        assertTrue(new String(bytes, StandardCharsets.UTF_8).contains("mqtt/out"));
        // The payload comes last in a PUBLISH, so the final 12 bytes must be the text; "from
        // session" is 12 ASCII characters, which is also 12 bytes in UTF-8.
        assertArrayEquals("from session".getBytes(StandardCharsets.UTF_8),
            Arrays.copyOfRange(bytes, bytes.length - "from session".length(), bytes.length));
    }

    /**
     * Encodes a value into a byte array through the data type's writeValue, which gives the topic
     * value that the subscription test loads.
     */
    private static <V> byte[] bytes(DataType<V> dataType, V value) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        dataType.writeValue(value, out);
        return out.toByteArray();
    }

    /**
     * An MQTT session of the given session ID that the client factory makes for a connector named mqtt.
     */
    private static ClientPackageInterface mqttSession(ClientContext clientContext, String sessionId) throws Exception {
        // The factory gets a multiplexer manager whose nextMultiplexer returns a stub multiplexer
        // and a queue factory whose queue answers only getConfiguration, with the default
        // configuration. create builds the session from the given context and the MQTT connection
        // info, with the ID under $SessionId and the principal admin under $Principal.
        return new ClientFactory(stub(
            com.dortaria.diffusion.multiplexer.server.MultiplexerManager.class, Map.of(
                "nextMultiplexer", stub(com.dortaria.diffusion.multiplexer.server.ServerMultiplexer.class, Map.of()))),
            stub(com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory.class, Map.of(
                "create", stub(ServerOutboundMessageQueue.class, Map.of(
                    "getConfiguration", OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION)))))
            .create(stub(ConnectorContext.class, Map.of("getConfiguration", new ServerConfigImpl().addConnector("mqtt"))),
                clientContext, MQTT_CONNECTION, Map.of("$SessionId", sessionId, "$Principal", "admin"));
    }

}
