/*
 * Starts a single Hazelcast member with a ClusterHandlerRoutingRegistryImpl on it and checks
 * handler routing through that registry. The first test registers a missing topic handler through
 * ControlRegistrationService as member A. It then builds member B's
 * ReplicationMissingTopicNotifierFactory, whose peer picker consults the same registry. When a
 * session of B subscribes to a missing path, the selector must reach A's stub peer connection. The
 * second test registers a message receiver handler and checks that deregistration and the
 * session's close each remove it from the registry. Each test shuts its member down in a finally
 * block.
 */
package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.Stubs.stub;
import static com.dortaria.diffusion.clustering.ClusterNodes.node;
import static com.dortaria.diffusion.clustering.ClusterNodes.handlers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistryImpl;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.replication.missingtopics.ReplicationMissingTopicNotifierFactory;
import com.dortaria.diffusion.server.control.services.ControlDeregistrationService;
import com.dortaria.diffusion.server.control.services.ControlRegistrationService;
import com.dortaria.diffusion.server.control.services.MessageReceiverParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.server.control.services.TopicParametersToControlPoint;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.time.SystemTimeSource;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Handlers of one member of a cluster, as the others find them: a missing topic handler is told of the
 * subscriptions of the other members' sessions, and a handler that is deregistered or whose session closes is
 * no longer routed to.
 */
class ClusterHandlerRoutingTest {

    @Test
    void aSubscriptionToAMissingTopicOnOneMemberIsSentToTheMemberWithTheHandler() throws Exception {
        // Both tests start a member with the same name and port, and each shuts its own down when
        // it ends.
        final HazelcastInstance node = node("routing", 5945);
        try {
            // The registry that both members' services use; A's registration becomes visible to
            // B's peer picker through it.
            final ClusterHandlerRoutingRegistryImpl handlers = handlers(node);
            // Member A: a control session registers a missing topic handler for miss
            final ControlRegistry onA = new ControlRegistryImpl(new SystemTimeSource());
            // A's registry must have the missing topic control points before a handler can be
            // registered for them.
            onA.ensureTopicControlPoints(CommonServices.MISSING_TOPIC);
            // Registers a handler for "miss"; the routing registry records it, and B's lookup
            // below depends on that. The response future is not checked.
            new ControlRegistrationService(new StandardServices(), onA, null, sessions(c -> { }),
                new TopicParametersToControlPoint(), handlers).onRequest(session(), new TopicControlRegistrationRequest(
                    new TopicControlRegistrationParameters(CommonServices.MISSING_TOPIC, ControlGroup.DEFAULT, "miss"),
                    new ConversationId(1)), ServiceImplementations.completing(new CompletableFuture<>()));

            // Member B, with no handler of its own: its peer connection to A is picked as the members pick them
            final List<String> sentToA = new ArrayList<>();
            // The chain of stubs, from peer connection to service locator to service reference,
            // ends in sendCommand. It records the selector of each MissingTopicEvent; the
            // conditional yields null either way and runs add only for its effect.
            final ClusterPeerConnection toA = stub(ClusterPeerConnection.class, Map.of("getServiceLocator",
                stub(com.dortaria.diffusion.command.sender.ServiceLocator.class, Map.of("obtainService",
                    stub(com.dortaria.diffusion.command.sender.ServiceReference.class, Map.of("sendCommand",
                        (Answer) args -> sentToA.add(((MissingTopicEvent) args[0]).getSelector()) ? null : null))))));
            // B's own control registry is empty, and the fan-out and remote-server sources return
            // empty lists, so the cluster peer is the only route for a missing topic notice.
            final ReplicationMissingTopicNotifierFactory onB = new ReplicationMissingTopicNotifierFactory(
                new ControlRegistryImpl(new SystemTimeSource()),
                new StickyLoadBalancerPool<>(new RoundRobinLoadBalancer<>(), new SystemTimeSource()),
                stub(com.dortaria.diffusion.fanout.FanOutMissingTopicNotifiers.class,
                    Map.of("missingTopicNotifiersFor", List.of())),
                stub(com.dortaria.diffusion.servers.RemoteServerMissingTopicNotifiers.class,
                    Map.of("missingTopicNotifiersFor", List.of())),
                () -> stub(ClusterPeerConnectionManager.class, Map.of("pickPeerConnectionWithPathScopeHandler",
                    (Answer) args -> handlers.getPeersWithRegisteredPathScopeHandler(
                        (com.dortaria.diffusion.command.services.ServiceDefinition<?, ?>) args[0], (String) args[1])
                        == null ? null : toA)));
            // Started before the subscription. The picker above answers toA only when the routing
            // registry reports a peer with a handler for the requested service and path, and null
            // otherwise.
            onB.start();

            // A session of B subscribes to a topic that no member has
            final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
                "getTopicTree", new TopicTreeImpl(),
                "getInternedTopicSelections", stub(com.dortaria.diffusion.collections.InternSet.class,
                    Map.of("intern", (Answer) args -> args[0]))));
            // The subscribing client answers only its session id and a properties stub that holds
            // the same id as $SessionId.
            final InternalClient client = stub(InternalClient.class, Map.of(
                "getSessionId", SessionIdImpl.parseString("0bbfd16a93fb483b-0000000000000001"),
                "getSessionProperties", stub(com.dortaria.diffusion.clients.properties.SessionProperties.class,
                    Map.of("getAllProperties", Map.of("$SessionId", "0bbfd16a93fb483b-0000000000000001")))));
            // enqueueEvent handles each event at once against a state whose topic tree is empty
            // and whose interning returns its argument, so the new selection matches no topic.
            new ServerMultiplexerClientImpl(
                stub(ServerMultiplexer.class, Map.of("enqueueEvent", (Answer) args -> {
                    ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state);
                    return null;
                })),
                stub(ServerMultiplexerClientCallbacks.class, Map.of("getInternalClient", client)),
                null, 0)
                .addSelection(new ServerTopicSelectorParserImpl(new SimpleCache<>()).parse("?miss/b"), "B", onB,
                    () -> { });

            // Exactly one event reaches A, and it carries the selector text as parsed.
            assertEquals(List.of("?miss/b"), sentToA);
        }
        finally {
            node.shutdown();
        }
    }

    @Test
    void aMessageHandlerIsNoLongerRoutedToOnceDeregisteredOrItsSessionClosed() throws Exception {
        final HazelcastInstance node = node("routing", 5945);
        try {
            final ClusterHandlerRoutingRegistryImpl handlers = handlers(node);
            // A single control registry stands for the member, and the receiver control points are
            // created before any registration.
            final ControlRegistry registry = new ControlRegistryImpl(new SystemTimeSource());
            registry.ensureTopicControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);
            final List<Consumer<InternalClient>> closeListeners = new ArrayList<>();
            // Collects the close listeners that SessionsToControlPoints adds to the sessions stub,
            // so the test can close the session itself.
            final SessionsToControlPoints sessions = sessions(closeListeners::add);
            final MessageReceiverControlRegistrationParameters parameters =
                new MessageReceiverControlRegistrationParameters(
                    CommonServices.MESSAGING_RECEIVER_CLIENT, ControlGroup.DEFAULT, "h", List.of());
            final ClientSession session = session();
            final ControlRegistrationService registration = new ControlRegistrationService(new StandardServices(),
                registry, null, sessions, new MessageReceiverParametersToControlPoint(), handlers);

            // Registers handler "h"; the response future passed to the service is not checked.
            registration.onRequest(session, new MessageReceiverControlRegistrationRequest(parameters,
                new ConversationId(1)), ServiceImplementations.completing(new CompletableFuture<>()));
            // The same session deregisters with the same parameters.
            new ControlDeregistrationService(new StandardServices(), registry, sessions,
                new MessageReceiverParametersToControlPoint(), handlers)
                .onRequest(session, parameters, ServiceImplementations.completing(new CompletableFuture<>()));
            // Routing is looked up for MESSAGING_SEND at "h/x", a path below the handler's "h";
            // null means no member is routed to.
            assertNull(handlers.getPeersWithRegisteredPathScopeHandler(CommonServices.MESSAGING_SEND, "h/x"));

            // Registers again under a new conversation id, so that the close can be checked
            // starting from a registered state.
            registration.onRequest(session, new MessageReceiverControlRegistrationRequest(parameters,
                new ConversationId(2)), ServiceImplementations.completing(new CompletableFuture<>()));
            // The closed client carries the same service wiring object as the registering session,
            // and that is all it answers; the first recorded listener handles the close.
            closeListeners.get(0).accept(stub(InternalClient.class,
                Map.of("getServiceWiring", session.getServiceWiring())));
            assertNull(handlers.getPeersWithRegisteredPathScopeHandler(CommonServices.MESSAGING_SEND, "h/x"));
        }
        finally {
            node.shutdown();
        }
    }

    private static SessionsToControlPoints sessions(Consumer<Consumer<InternalClient>> closeListeners) {
        // The ClientSessions stub passes each close listener to the given consumer and answers
        // nothing else; the first test discards them.
        return new SessionsToControlPoints(stub(ClientSessions.class, Map.of("addCloseListener", (Answer) args -> {
            closeListeners.accept((Consumer<InternalClient>) args[0]);
            return null;
        })));
    }

    private static ClientSession session() {
        // Each call makes a new session with a new wiring stub that has no answers, so a test that
        // must match a session keeps the one it created.
        return stub(ClientSession.class, Map.of("getServiceWiring", stub(ServiceWiring.class, Map.of())));
    }
}
