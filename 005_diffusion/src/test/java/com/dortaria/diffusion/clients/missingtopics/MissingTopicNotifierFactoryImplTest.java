/*
 * Exercises MissingTopicNotifierFactoryImpl with a real ControlRegistryImpl, registering
 * missing-topic handlers through ControlRegistrationService in the helper handler and recording
 * the selectors each handler's MissingTopicRequest carries. The first test closes the session of a
 * more specific handler, then asks createLocalNotifier for a selection beneath it. The second
 * wires ServiceImplementations over a container holding the notifier factory. It writes a
 * MissingTopicEvent with the Java client serialiser, reads it with the serialiser for the server
 * client type and passes it to the MISSING_TOPIC_PROPAGATOR service. In each test the factory and
 * the registration service receive the same registry.
 */
package com.dortaria.diffusion.clients.missingtopics;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.serialisers.CommandSerialisers;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.fanout.FanOutMissingTopicNotifiers;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.server.control.services.ControlRegistrationService;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.server.control.services.TopicParametersToControlPoint;
import com.dortaria.diffusion.server.topic.metadata.MetadataContextServerImpl;
import com.dortaria.diffusion.servers.RemoteServerMissingTopicNotifiers;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.time.SystemTimeSource;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.picocontainer.DefaultPicoContainer;

/**
 * The missing topic handlers that control sessions register for branches, as selections of other sessions find
 * them.
 */
class MissingTopicNotifierFactoryImplTest {

    /**
     * A handler for a branch is told of a selection under a more specific branch once the handler registered there
     * is gone (its session closed).
     */
    @Test
    void aHandlerIsToldOfSelectionsUnderABranchWhoseOwnHandlersSessionHasClosed() throws Exception {
        // This registry is given both to the notifier factory and to the registration service
        // below.
        final ControlRegistryImpl registry = new ControlRegistryImpl(new SystemTimeSource());
        // The fan-out and remote-server notifier proxies have no answers, so only local handlers
        // are consulted.
        final MissingTopicNotifierFactoryImpl notifiers = new MissingTopicNotifierFactoryImpl(registry,
            new StickyLoadBalancerPool<>(new RoundRobinLoadBalancer<>(), new SystemTimeSource()),
            stub(FanOutMissingTopicNotifiers.class, Map.of()), stub(RemoteServerMissingTopicNotifiers.class, Map.of()));
        final ClientSessionsImpl sessions = new ClientSessionsImpl();
        // The scheduling function schedules nothing and returns Cancellable.NONE.
        final ControlRegistrationService<TopicControlRegistrationRequest, TopicControlRegistrationParameters>
            registration = new ControlRegistrationService<>(new StandardServices(), registry,
                (task, timeout, unit) -> Cancellable.NONE, new SessionsToControlPoints(sessions),
                new TopicParametersToControlPoint(), stub(ClusterHandlerRoutingRegistry.class, Map.of()));
        // Receives the selectors told to the handler for b.
        final List<String> toldOfB = new ArrayList<>();
        final InternalClient forB = handler(1, "b", toldOfB, registration);
        // The b/c handler's selectors go to a list that is never checked.
        final InternalClient forBc = handler(2, "b/c", new ArrayList<>(), registration);
        // Only forBc is put into sessions, so its closure is the only one notified, and forB stays
        // registered.
        sessions.put(forBc);
        // The b/c handler's session closes here, so its registration should no longer be chosen.
        sessions.notifyClosed(forBc, ClientControl.CloseReason.CLOSED_BY_CLIENT);

        final InternalTopicSelector selector = new ServerTopicSelectorParserImpl(new SimpleCache<>()).parse("b/c/y");
        // The selecting session, (1, 3), is distinct from both handler sessions, (1, 1) and (1,
        // 2).
        final MissingTopicNotifier notifier = notifiers.createLocalNotifier(new SessionIdImpl(1, 3), selector);
        // A null notifier would mean that no registered handler covers the selection.
        assertNotNull(notifier, "no handler for b/c/y");
        notifier.notify(selector, Map.of(), List.of(), List.of());
        // The b handler receives exactly one request, whose selector string is >b/c/y.
        assertEquals(List.of(">b/c/y"), toldOfB);
    }

    /**
     * A secondary remote server's (or fan-out link's) session tells its primary of a selection of a missing
     * topic; the primary's offered service reads it by the client type of that session's connection and tells the
     * handler registered for the branch on the primary.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aSecondarysMissingTopicEventReachesThePrimarysHandler() throws Exception {
        final ControlRegistryImpl registry = new ControlRegistryImpl(new SystemTimeSource());
        final ServerTopicSelectorParserImpl parser = new ServerTopicSelectorParserImpl(new SimpleCache<>());
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        // The server named A takes the part of the primary in this test.
        serverConfig.setServerName("A");
        // ServiceImplementations resolves its services from these container components. The
        // session ID generator proxy reports server instance 1.
        final ServiceImplementations services = new ServiceImplementations(new DefaultPicoContainer()
            .addComponent(new TopicTreeImpl())
            .addComponent(parser)
            .addComponent(serverConfig)
            .addComponent(stub(SessionIdGenerator.class, Map.of("getServerInstance", 1L)))
            .addComponent(new MissingTopicNotifierFactoryImpl(registry,
                new StickyLoadBalancerPool<>(new RoundRobinLoadBalancer<>(), new SystemTimeSource()),
                stub(FanOutMissingTopicNotifiers.class, Map.of()), stub(RemoteServerMissingTopicNotifiers.class, Map.of()))));
        // The services are started before get is called on them below.
        services.start();
        final List<String> told = new ArrayList<>();
        // This handler's registration uses a separate ClientSessionsImpl but the same registry the
        // factory holds.
        handler(1, "mt", told, new ControlRegistrationService<>(new StandardServices(), registry,
            (task, timeout, unit) -> Cancellable.NONE, new SessionsToControlPoints(new ClientSessionsImpl()),
            new TopicParametersToControlPoint(), stub(ClusterHandlerRoutingRegistry.class, Map.of())));

        // The secondary's session writes the event as the Java client does
        final SerialisationContext serialisers = new CommandSerialisers(
            new StandardServices(), parser, new MetadataContextServerImpl(), new DataTypesImpl());
        // The same protocol byte is used for writing and reading, so the two serialisers must
        // agree on the format for that version.
        final int protocol = ProtocolVersion.CURRENT_VERSION.asByte();
        final ByteArrayOutputStream command = new ByteArrayOutputStream();
        // The event carries the selector >mt/b and a $SessionId property from SessionIdImpl(2, 7),
        // which lies outside the handler sessions' IDs.
        CommonServices.MISSING_TOPIC_PROPAGATOR.requestSerialiserFor(serialisers, ClientType.JAVA, protocol)
            .write(command, new MissingTopicEvent(">mt/b",
                Map.of("$SessionId", new SessionIdImpl(2, 7).toString()), List.of("B"), List.of(2L)));
        // Reading chooses the serialiser by the client type of a server connection, while writing
        // used ClientType.JAVA, so this round trip checks that the two are compatible.
        final MissingTopicEvent event = CommonServices.MISSING_TOPIC_PROPAGATOR.requestSerialiserFor(serialisers,
            InternalConnectionType.WEBSOCKET_SERVER_CLIENT.getClientType(), protocol)
            .read(new ByteArrayInputStream(command.toByteArray()));
        ((Service<MissingTopicEvent, Void, Object>) services.get(CommonServices.MISSING_TOPIC_PROPAGATOR.getID()))
            .onRequest(null, event).toCompletableFuture().get();

        // The mt handler receives exactly one request, whose selector is the event's >mt/b.
        assertEquals(List.of(">mt/b"), told);
    }

    /**
     * A control session that registers a missing topic handler for a branch and keeps the selectors it is told of.
     */
    private static InternalClient handler(long id, String branch, List<String> told,
        ControlRegistrationService<TopicControlRegistrationRequest, TopicControlRegistrationParameters> registration)
        throws Exception {
        // Each service reference records the selector of the request it is sent and never calls
        // the callback, so no response goes back to the sender.
        final ServiceLocator locator = new ServiceLocator() {
            public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
                return (request, callback) -> {
                    told.add(((MissingTopicRequest) request).getSelector());
                    return Cancellable.NONE;
                };
            }
        };
        // The proxy session has the ID (1, id) and routes its outgoing service calls through the
        // locator above.
        final InternalClient session = stub(InternalClient.class, Map.of("getSessionId", new SessionIdImpl(1, id),
            "getServiceWiring", stub(ServiceWiring.class, Map.of("getServiceLocator", locator))));
        // ServiceImplementations.completing completes this future when the registration's callback
        // is invoked.
        final CompletableFuture<Void> registered = new CompletableFuture<>();
        registration.onRequest(session, new TopicControlRegistrationRequest(new TopicControlRegistrationParameters(
            CommonServices.MISSING_TOPIC, ControlGroup.DEFAULT, branch), new ConversationId(id)),
            ServiceImplementations.completing(registered));
        // Blocks until the registration completes. If it fails, get throws and the test fails.
        registered.get();
        return session;
    }
}
