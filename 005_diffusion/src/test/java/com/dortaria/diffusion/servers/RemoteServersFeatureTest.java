/*
 * Tests remote server commands end to end without a network, from the client's RemoteServers
 * feature through the command serialisers to the server's remote server services. The first test
 * routes the feature's requests through a stub ServiceLocator whose references, from overTheWire,
 * write and read every request and response with the same CommandSerialisers before calling the
 * server services. Those services sit over a stub RemoteServerManager that records what reaches
 * it. The second test builds cluster peer command services over the installed client services and
 * delivers a forwarding request carrying the bytes a Java client wrote. The third checks that a
 * secondary acceptor registration written in Java client form reads back under the reverse
 * session's client type.
 */
package com.dortaria.diffusion.servers;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.impl.RemoteServersImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clustering.clients.BasicClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionImpl;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.serialisers.CommandSerialisers;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.server.topic.metadata.MetadataContextServerImpl;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A session's RemoteServers feature creates a remote server on its server and checks it; its
 * requests and the answers travel through the services' serialisers to the server's remote server
 * services, also when another member of a cluster forwards them.
 */
class RemoteServersFeatureTest {

    @Test
    void theFeatureCreatesARemoteServerAndChecksIt() throws Exception {
        // Collects each definition the server hands to the manager.
        final List<RemoteServerDefinition> created = new ArrayList<>();
        // newRemoteServer records the definition. checkRemoteServer returns an already completed
        // FAILED result whose message includes its first argument, which the last assertion shows
        // is the remote server's name.
        final RemoteServerManager manager = stub(RemoteServerManager.class, Map.of(
            "newRemoteServer", (Answer) args -> created.add((RemoteServerDefinition) args[0]),
            "checkRemoteServer", (Answer) args -> CompletableFuture.completedFuture(
                new CheckRemoteServerResultImpl(ConnectionState.FAILED, "refused by " + args[0]))));
        // The file store stub answers nothing, so this path must not depend on its results.
        final RemoteServerServicesImpl services =
            new RemoteServerServicesImpl(manager, stub(RemoteServerFileStore.class, Map.of()));
        // Each test builds the same serialisation context from the standard services, a topic
        // selector parser over a weak-value cache, the server metadata context and the data types.
        final SerialisationContext serialisers = new CommandSerialisers(
            new StandardServices(),
            new ServerTopicSelectorParserImpl(new WeakValueCache<>(30_000)),
            new MetadataContextServerImpl(),
            new DataTypesImpl());
        // Only these two services can be reached; a request for any other would find no entry and
        // fail when overTheWire calls onRequest.
        final Map<ServiceDefinition<?, ?>, CommandService<?, ?, SessionDescription>> server = Map.of(
            CommonServices.CREATE_REMOTE_SERVER, new CreateRemoteServerService(services),
            CommonServices.CHECK_REMOTE_SERVER, new CheckRemoteServerService(services));
        // Each obtainService call returns a new reference that serialises through the definition
        // asked for.
        final ServiceLocator locator = stub(ServiceLocator.class, Map.of("obtainService", (Answer) args ->
            overTheWire((ServiceDefinition<?, ?>) args[0], server.get(args[0]), serialisers)));
        // The Session stub answers nothing; the InternalSession stub answers only
        // getServiceLocator, so every request goes through the locator above.
        final RemoteServers remoteServers = new RemoteServersImpl(
            stub(Session.class, Map.of()), stub(InternalSession.class, Map.of("getServiceLocator", locator)));

        // No connection options are given, so the server must supply every default.
        final RemoteServers.SecondaryInitiator definition =
            Diffusion.newRemoteServerBuilder(RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder.class)
                .principal("admin")
                .credentials(Diffusion.credentials().password("secret"))
                .build("toA", "ws://localhost:8080");
        // The cast is needed because the future's result type is the general RemoteServer. The
        // ten-second timeout turns a lost callback into a failure.
        final RemoteServers.SecondaryInitiator remoteServer = (RemoteServers.SecondaryInitiator)
            remoteServers.createRemoteServer(definition).get(10, TimeUnit.SECONDS);

        // The name, URL and principal survive the serialised request, the service and the
        // serialised response.
        assertEquals("toA", remoteServer.getName());
        assertEquals("ws://localhost:8080", remoteServer.getUrl());
        assertEquals("admin", remoteServer.getPrincipal());
        // The server fills in the options not given
        assertEquals("1000", remoteServer.getConnectionOptions().get(RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY));
        // The manager saw exactly one definition.
        assertEquals(1, created.size());
        // The password credentials reach the manager after the request's serialisation round trip
        // and compare equal by value.
        assertEquals(Diffusion.credentials().password("secret"), created.get(0).getCredentials());

        // The check travels through the CHECK_REMOTE_SERVER service in the same way.
        final RemoteServers.CheckRemoteServerResult check = remoteServers.checkRemoteServer("toA").get(10, TimeUnit.SECONDS);
        assertEquals(ConnectionState.FAILED, check.getConnectionState());
        // The message contains "toA" only if the name reached the manager's stub intact; the
        // message itself serves as the failure text.
        assertTrue(check.getFailureMessage().contains("toA"), check.getFailureMessage());
    }

    @Test
    void aCreationForwardedByAnotherMemberIsReadAsTheClientWroteIt() throws Exception {
        final List<RemoteServerDefinition> created = new ArrayList<>();
        // Only newRemoteServer is answered, since only creation is forwarded here.
        final RemoteServerManager manager = stub(RemoteServerManager.class, Map.of(
            "newRemoteServer", (Answer) args -> created.add((RemoteServerDefinition) args[0])));
        // The server installs the client services, and the peer services over them
        final ServiceImplementations installed = new ServiceImplementations(null);
        installed.add(CommonServices.CREATE_REMOTE_SERVER, new CreateRemoteServerService(
            new RemoteServerServicesImpl(manager, stub(RemoteServerFileStore.class, Map.of()))));
        // The sending member and this one must share serialisers, so the bytes written below can
        // be read here.
        final SerialisationContext serialisers = new CommandSerialisers(
            new StandardServices(),
            new ServerTopicSelectorParserImpl(new WeakValueCache<>(30_000)),
            new MetadataContextServerImpl(),
            new DataTypesImpl());
        // Most collaborators are null, so the forwarding path exercised here must not dereference
        // any of them. The session id generator answers getServerInstance with 0, and the lambda
        // is a no-op.
        final BasicClusterPeerConnectionCommandServices peers = new BasicClusterPeerConnectionCommandServices(
            serialisers, installed, new StandardServices(), null, null, null, null, null, null, null, null, null,
            null, null, null, stub(ControlRegistry.class, Map.of()), null, null,
            stub(OneWayServiceLocator.class, Map.of()), null, stub(ServerConfig.class, Map.of()), null,
            (common, services) -> { }, stub(SessionIdGenerator.class, Map.of("getServerInstance", 0L)),
            null, null, null, null);

        // A session of the other member sent the creation in its client's form, which that member forwards
        final SessionDescription session = new SessionDescriptionImpl("admin", Set.of(),
            InternalConnectionType.WEBSOCKET_JAVA_CLIENT, ProtocolVersion.CURRENT_VERSION, new SessionIdImpl(1, 2));
        // Writes the request with the Java client serialiser for the current protocol, as the
        // other member's client did.
        final ByteArrayOutputStream command = new ByteArrayOutputStream();
        CommonServices.CREATE_REMOTE_SERVER
            .requestSerialiserFor(serialisers, ClientType.JAVA, ProtocolVersion.CURRENT_VERSION.asByte())
            .write(command, (RemoteServerDefinition)
                Diffusion.newRemoteServerBuilder(RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder.class)
                    .build("toA", "ws://localhost:8080"));
        // Completed by the message sender given to the adapter below.
        final CompletableFuture<Message> reply = new CompletableFuture<>();
        // The peer session stub reports the current protocol. The request is a forwarding command
        // with id 1 that wraps CREATE_REMOTE_SERVER's id, the originating session and the client's
        // bytes.
        peers.getAdapter().handleServiceMessage(
            stub(ClusterPeerSession.class, Map.of("getProtocolVersion", ProtocolVersion.CURRENT_VERSION)),
            reply::complete,
            ServiceMessage.createRequest(
                ServerServices.FORWARDING_COMMAND_SERVICE.getID(), 1,
                ServerServices.FORWARDING_COMMAND_SERVICE.commandSerialiser(serialisers),
                new ForwardedCommandRequest(CommonServices.CREATE_REMOTE_SERVER.getID(), session,
                    IBytes.toIBytes(command.toByteArray()))));

        // The reply must be a ServiceMessage of type 6, which the assertion message calls a
        // response, and it must arrive within ten seconds.
        assertEquals(6, ((ServiceMessage) reply.get(10, TimeUnit.SECONDS)).getMessageType(), "a response");
        // The URL read from the forwarded bytes matches the one written, so the body was decoded
        // with the original client's serialiser.
        assertEquals("ws://localhost:8080", created.get(0).getUrl());
    }

    @Test
    void aSecondaryAcceptorsRegistrationIsReadFromItsReverseSession() throws Exception {
        final SerialisationContext serialisers = new CommandSerialisers(
            new StandardServices(),
            new ServerTopicSelectorParserImpl(new WeakValueCache<>(30_000)),
            new MetadataContextServerImpl(),
            new DataTypesImpl());
        // The same protocol byte is used for writing and for reading.
        final int protocol = ProtocolVersion.CURRENT_VERSION.asByte();
        // The secondary's session writes the registration as the Java client does
        final ByteArrayOutputStream command = new ByteArrayOutputStream();
        // The bytes the secondary's session sends.
        CommonServices.SECONDARY_ACCEPTOR_REGISTRATION.requestSerialiserFor(serialisers, ClientType.JAVA, protocol)
            .write(command, new SecondaryAcceptorRegistration("fromP", "id1"));

        // The primary reads it, and answers, by the client type of the reverse session's connection
        final ClientType reverse = InternalConnectionType.WEBSOCKET_REVERSE_CLIENT.getClientType();
        // Reading with the reverse client type's serialiser must give an equal registration, so
        // for this service both client types agree on the layout.
        assertEquals(new SecondaryAcceptorRegistration("fromP", "id1"),
            CommonServices.SECONDARY_ACCEPTOR_REGISTRATION.requestSerialiserFor(serialisers, reverse, protocol)
                .read(new ByteArrayInputStream(command.toByteArray())));
        // A response serialiser must also exist for the reverse type; the test checks only that it
        // is not null.
        assertNotNull(CommonServices.SECONDARY_ACCEPTOR_REGISTRATION.responseSerialiserFor(serialisers, reverse, protocol));
    }

    /**
     * A service reference that writes the request with the service's serialiser, hands what it
     * reads back to the server's service and returns its answer the same way.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ServiceReference<Object, Object> overTheWire(
        ServiceDefinition definition, CommandService service, SerialisationContext serialisers) {

        // The reference takes a request and a callback and answers through the callback.
        return (request, callback) -> {
            // The service sees an empty session description, so it cannot rely on who the caller
            // is. The request passes through a write and read with the command serialiser, so any
            // field the serialiser drops is lost here as it would be on a connection.
            service.onRequest(stub(SessionDescription.class, Map.of()), copy(definition.commandSerialiser(serialisers), request),
                new CommandService.ServiceCallback<Object>() {
                    @Override
                    public void respond(Object response) {
                        // The response makes the same round trip through the response serialiser
                        // before reaching the feature.
                        callback.onResponse(copy(definition.responseSerialiser(serialisers), response));
                    }

                    @Override
                    public void fail(com.dortaria.diffusion.client.callbacks.ErrorReason reason, String description) {
                        // Joins the reason and the description into the exception message.
                        callback.onFailure(new IllegalStateException(reason + " " + description));
                    }
                });
            // The reference offers no way to cancel.
            return Cancellable.NONE;
        };
    }

    /**
     * Writes the value to bytes and reads back a new one, so the result matches the input only if
     * the serialiser keeps every field. Any exception is wrapped in an unchecked
     * IllegalStateException, which lets the lambdas above call it.
     */
    private static <V> V copy(Serialiser<V> serialiser, V value) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            serialiser.write(out, value);
            return serialiser.read(new ByteArrayInputStream(out.toByteArray()));
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
