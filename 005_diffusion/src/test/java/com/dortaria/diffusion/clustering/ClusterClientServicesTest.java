/*
 * Exercises the services that one cluster member offers to the others, together with the routing
 * of handlers between members. peers(...) wraps a set of installed server services in the peer
 * command services, and send(...) feeds them a serialised request as a peer's session would. The
 * filter-based client control and fetch requests must act on this member's sessions, found through
 * the session index, and must not reach the installed server service, which would ask the members
 * again. Member pairs two in-process members on one Hazelcast node to show that a closed session
 * is unknown to both. register(...) records handlers in the Hazelcast-backed routing registry that
 * other members query.
 */
package com.dortaria.diffusion.clustering;

import static com.dortaria.diffusion.Stubs.stub;
import static com.dortaria.diffusion.clustering.ClusterNodes.node;
import static com.dortaria.diffusion.clustering.ClusterNodes.handlers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMappingImpl;
import com.dortaria.diffusion.clients.impl.ReplicationClientServicesImpl;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServices;
import com.dortaria.diffusion.clients.services.GetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.SubscriptionControlService;
import com.dortaria.diffusion.clustering.clients.BasicClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.command.ClusteringMessagingServices;
import com.dortaria.diffusion.clustering.command.ControlClientClusteringStrategiesImpl;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerImpl;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistryImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.serialisers.CommandSerialisers;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.server.control.services.AuthenticatorParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.ControlRegistrationService;
import com.dortaria.diffusion.server.control.services.MessageReceiverParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.server.topic.metadata.MetadataContextServerImpl;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.SystemTimeSource;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Client control, messaging and control authentication across the members of a cluster: what
 * another member asks of this one, and the handlers of this member that the others route to.
 */
class ClusterClientServicesTest {

    @Test
    void aSubscriptionByFilterThatAnotherMemberAsksForActsOnThisMembersSessionsOnly() throws Exception {
        final List<String> subscribed = new ArrayList<>();
        // The stub records each subscribe call as "<first argument> in '<second argument>'"; the
        // assertion below shows that the selector "?prices//" arrives as
        // SPLIT_PATH_PATTERN:prices//.
        final ClientSession session = stub(ClientSession.class, Map.of("subscribe", (Answer) args ->
            subscribed.add(args[0] + " in '" + args[1] + "'")));
        // FILTER_SUBSCRIBE gets a recorder here, so any call that reaches the installed service
        // shows up in the list.
        final ServiceImplementations installed = new ServiceImplementations(null);
        // The server's own service asks the other members in turn: a peer's request must not reach it
        installed.add(CommonServices.FILTER_SUBSCRIBE, (s, request, callback) -> subscribed.add("asked the members"));
        // The index returns the one stubbed session for any filter, so the filter text is not
        // evaluated here; client sessions and session event services are not needed for this
        // request.
        final BasicClusterPeerConnectionCommandServices peers = peers(installed,
            stub(SessionIndex.class, Map.of("evaluateClientSessionsToStream", (Answer) args -> Stream.of(session))),
            null, null);

        // The other member sends it in the form its control session used
        assertEquals(6, ((ServiceMessage) send(peers, CommonServices.FILTER_SUBSCRIBE,
            new SubscriptionByFilterRequest("Colour is 'red'", "?prices//", "")).get(10, TimeUnit.SECONDS))
            .getMessageType(), "a response");
        // Besides the reply checked above, only the session's own subscribe was recorded, so the
        // installed FILTER_SUBSCRIBE was never called.
        assertEquals(List.of("SPLIT_PATH_PATTERN:prices// in ''"), subscribed);
    }

    @Test
    void clientControlAndSessionFetchesByFilterThatAnotherMemberAsksForActOnThisMembersSessionsOnly()
        throws Exception {
        // Each action taken on the stubbed session is recorded here, along with any call that
        // reaches an installed service.
        final List<String> acted = new ArrayList<>();
        // getProperty answers "1" for any key, and getProperties answers a new empty map on each
        // call.
        final SessionProperties properties = stub(SessionProperties.class, Map.of("getProperty", "1",
            "getProperties", (Answer) args -> new HashMap<>()));
        // Each recorder takes the argument that carries the value the request asked for: the
        // property map and the roles set as the second argument, and the conflation flag as the
        // first.
        final InternalClient session = stub(InternalClient.class, Map.of(
            "close", (Answer) args -> acted.add("close"),
            "setSessionProperties", (Answer) args -> acted.add("set properties " + args[1]),
            "changeRoles", (Answer) args -> acted.add("add roles " + args[1]),
            "setConflation", (Answer) args -> acted.add("conflate " + args[0]),
            "getSessionProperties", properties));
        final ServiceImplementations installed = new ServiceImplementations(null);
        // All five requests use the same filter. Map.of fixes no iteration order, so the loop
        // below can send them in any order. The session fetch changes nothing on the session and
        // records nothing.
        final Map<ServiceDefinition<?, ?>, Object> requests = Map.of(
            CommonServices.CLOSE_CLIENT_FILTER, "$Principal is 'x'",
            CommonServices.SET_SESSION_PROPERTIES_FILTER,
            new SetSessionPropertiesFilterRequest("$Principal is 'x'", Map.of("p", "v"), List.of()),
            CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
            new ChangeAuthorisationRolesFilterRequest("$Principal is 'x'", Set.of(), Set.of("R")),
            CommonServices.SET_CLIENT_CONFLATION_FILTER,
            new SetClientQueueConflationFilterRequest("$Principal is 'x'", true),
            CommonServices.SESSION_FETCH, new SessionFetchQuery("$Principal is 'x'", Set.of("p"),
                SessionFetchQuery.DEFAULT_FROM, SessionFetchQuery.DEFAULT_TO, 10, 1000, false));
        // The server's own services ask the other members in turn: a peer's request must not reach them
        requests.keySet().forEach(definition ->
            installed.add(definition, (s, request, callback) -> acted.add("asked the members")));
        // Both index lookups return the one session, and getInternalClient returns it for any id,
        // so every filter resolves to that session.
        final BasicClusterPeerConnectionCommandServices peers = peers(installed, stub(SessionIndex.class, Map.of(
                "evaluateClientSessionsToStream", (Answer) args -> Stream.of(session),
                "evaluateClientsToStream", (Answer) args -> Stream.of(session))),
            stub(ClientSessions.class, Map.of("getInternalClient", session)), null);

        // Each request must get a reply of type 6, the type the first test names a response; the
        // service definition is the failure message, so a failing check names the service.
        for (Map.Entry<ServiceDefinition<?, ?>, Object> request : requests.entrySet()) {
            final Message reply = send(peers, request.getKey(), request.getValue()).get(10, TimeUnit.SECONDS);
            assertEquals(6, ((ServiceMessage) reply).getMessageType(), request.getKey() + "");
        }
        // The comparison is made as a set, so the order of sending and any repeated action do not
        // matter; the absence of "asked the members" shows that no installed service ran.
        assertEquals(Set.of("close", "set properties {p=v}", "add roles [R]", "conflate true"), Set.copyOf(acted));
    }

    @Test
    void aPropertyAddedToASessionReachesTheSessionEventListenersOfAnotherMember() throws Exception {
        // Completed with the batch that arrives as the second argument of onEventsFromPeer, so the
        // test can wait for delivery.
        final CompletableFuture<SessionPropertiesEventBatch> received = new CompletableFuture<>();
        // Only the session event services are supplied, because the peer session event is the only
        // request sent here.
        final BasicClusterPeerConnectionCommandServices peers = peers(new ServiceImplementations(null), null, null,
            stub(ReplicationSessionEventServices.class, Map.of("onEventsFromPeer", (Answer) args ->
                received.complete((SessionPropertiesEventBatch) args[1]))));
        // A HashMap is needed because Map.of rejects null values; the old properties map "x" to
        // null.
        final Map<String, String> added = new HashMap<>();
        added.put("x", null);

        // The member of the session sends the event to the member of the listener
        send(peers, ServerServices.PEER_SESSION_EVENT, new SessionPropertiesEventBatch(
            SessionPropertiesEvent.createUpdateEvent(new SessionIdImpl(1, 2),
                ClientControl.SessionPropertiesStream.EventType.UPDATED, added, Map.of("x", "1")))
            .withNewContext(new ConversationId(1)));

        // The batch is serialised and handled before it reaches the listener, so the test checks
        // what arrives there.
        final SessionPropertiesEvent event = received.get(10, TimeUnit.SECONDS).getEvents().get(0);
        // The old properties arrive as an empty map: the entry for "x" with a null value does not
        // come through the serialised batch. Old and new properties are compared in one list.
        assertEquals(List.of(Map.of(), Map.of("x", "1")), List.of(event.getOldProperties(), event.getNewProperties()));
    }

    @Test
    void aSessionClosedOnOneMemberIsAnUnknownSessionToBothMembers() throws Exception {
        // Both members share this one node, so they share one map of sessions to members.
        final HazelcastInstance node = node("handlers", 5901);
        try {
            // B's removals from the map of sessions to members run when the test says
            final List<Runnable> removalsOfB = new ArrayList<>();
            // A's background tasks are collected and never run, while B's are run only at the end
            // of each pass.
            final Member a = new Member(node, new ArrayList<>());
            final Member b = new Member(node, removalsOfB);
            // Each member looks up its peer through other when a request is routed, so both links
            // must be set before the first request.
            a.other = b;
            b.other = a;
            // B holds both sessions; connect waits until the mapping names each of them.
            final InternalClient live = b.connect(1);
            final InternalClient closed = b.connect(2);
            final InternalSessionId closedId = closed.getSessionId();
            // Closing queues B's removal of the entry on its stubbed background pool. The entry
            // therefore still names B until the test runs that removal.
            b.sessions.notifyClosed(closed, ClientControl.CloseReason.CLOSED_BY_CLIENT);

            // Asked while the map still names B, then once B's removal has reached it
            assertEquals(b.uuid, a.mapping.get(closedId));
            // Pass 0 runs while the entry still names B; pass 1 runs after B's removals have run.
            // Both members are asked on each pass.
            for (int pass = 0; pass < 2; pass++) {
                for (Member asking : List.of(a, b)) {
                    // The properties service answers with the NO_SUCH_SESSION result, while the
                    // subscription service fails; both must hold whether or not the mapping still
                    // has an entry.
                    assertSame(GetSessionPropertiesResult.NO_SUCH_SESSION,
                        asking.ask(CommonServices.GET_SESSION_PROPERTIES,
                            new GetSessionPropertiesRequest(closedId, Set.of("$ServerName"))).get(10, TimeUnit.SECONDS));
                    final ExecutionException subscribe = assertThrows(ExecutionException.class, () ->
                        asking.ask(CommonServices.SUBSCRIBE_CONTROL, new SubscriptionRequest(closedId, "x", ""))
                            .get(10, TimeUnit.SECONDS));
                    assertEquals("No such session.", subscribe.getCause().getMessage());
                }
                // A request sent to the session from B, whose entry names B itself
                final CompletableFuture<MessagingResponse> sent = new CompletableFuture<>();
                // Sent from B itself, so this checks the case where the entry names the sending
                // member. completing(sent) turns the future into the service callback.
                b.messaging.sendToSession(null, new MessagingClientSendRequest(closedId, "p", null, null),
                    ServiceImplementations.completing(sent));
                assertEquals(ErrorReason.NO_SUCH_SESSION, ((ErrorReasonException) assertThrows(ExecutionException.class,
                    () -> sent.get(10, TimeUnit.SECONDS)).getCause()).getErrorReason());
                // The same queued removals are run after each pass; after the first run the entry
                // is gone for the second pass.
                removalsOfB.forEach(Runnable::run);
            }
            // B's removal has reached the shared map, so the closed session no longer has an
            // entry.
            assertNull(a.mapping.get(closedId));
            // A live session of B is still reached from A
            assertEquals(Map.of("$ServerName", "B"), a.ask(CommonServices.GET_SESSION_PROPERTIES,
                new GetSessionPropertiesRequest(live.getSessionId(), Set.of("$ServerName")))
                .get(10, TimeUnit.SECONDS).getProperties());
        }
        finally {
            // Shutting the node down in finally frees its threads and port even when an assertion
            // fails.
            node.shutdown();
        }
    }

    /**
     * A member with session replication: its sessions, its entries in the map of sessions to members, and its
     * client control and messaging services. Its peer connection to the other member runs that member's services
     * without a session, as the other member's own local connection does.
     */
    private static final class Member {
        /**
         * A random id for each member; it is the ClusterMember uuid and the key that routing by
         * other.uuid compares against.
         */
        final String uuid = UUID.randomUUID().toString();
        final ClientSessionsImpl sessions = new ClientSessionsImpl();
        final ClusterSessionToServerMappingImpl mapping;
        final ServiceImplementations services = new ServiceImplementations(null);
        final ClusterPeerConnectionManagerImpl connections;
        final ClusteringMessagingServices messaging;
        /**
         * Set after both members are built; the getConnection answer reads it at call time, not at
         * construction.
         */
        Member other;

        /**
         * background receives every Runnable that the mapping passes to the stubbed pool's
         * execute, instead of running it.
         */
        Member(HazelcastInstance node, List<Runnable> background) {
            final ClusterMember member = stub(ClusterMember.class, Map.of("getUuid", uuid));
            // Given an empty ClusterService stub, the mapping learns session connects and closes
            // from this member's sessions, and stores its entries in the shared node.
            mapping = new ClusterSessionToServerMappingImpl(stub(ClusterService.class, Map.of()), sessions, node, member,
                stub(ServerThreadPools.class, Map.of("getBackgroundThreadPool", stub(ScheduledExecutorService.class,
                    Map.of("execute", (Answer) args -> background.add((Runnable) args[0]))))));
            // Started before any session connects, so that connect(...) can wait for the entry to
            // appear.
            mapping.start();
            // The strategies route by the mapping. They are built before the connection manager
            // because the services below need them, and the manager itself is set on them later.
            final ControlClientClusteringStrategiesImpl strategies = new ControlClientClusteringStrategiesImpl(mapping);
            services.add(CommonServices.GET_SESSION_PROPERTIES, new GetSessionPropertiesService(sessions, strategies));
            services.add(CommonServices.SUBSCRIBE_CONTROL, new SubscriptionControlService(
                new ReplicationClientServicesImpl(sessions, new ServerTopicSelectorParserImpl(new SimpleCache<>()), null,
                    strategies)));
            // The local connection runs this member's installed services against its own sessions,
            // with no session of a caller.
            connections = new ClusterPeerConnectionManagerImpl(member, peers(services, null, sessions, null), null, null,
                null, null, null);
            // A lookup for the other member's uuid returns that member's local connection, so a
            // routed request runs directly in the other member's services; any other id goes to
            // the real manager.
            final ClusterPeerConnectionManager peers = stub(ClusterPeerConnectionManager.class, Map.of(
                "getLocalConnection", connections.getLocalConnection(),
                "getConnection", (Answer) args -> args[0].equals(other.uuid) ?
                    other.connections.getLocalConnection() : connections.getConnection((String) args[0])));
            // Set after construction because the manager depends on the services that hold these
            // strategies.
            strategies.setClusterPeerConnectionManager(peers);
            // The messaging services route by the same mapping, and through the same manager stub
            // set below.
            messaging = new ClusteringMessagingServices(null, stub(ControlRegistry.class, Map.of()), sessions, null, null,
                mapping, stub(OneWayServiceLocator.class, Map.of()));
            messaging.setClusterPeerConnectionManager(peers);
        }

        /**
         * A session connects to this member.
         */
        InternalClient connect(long id) throws Exception {
            // The session id is (1, id), and every session reports "$ServerName" as "B", whichever
            // member it connects to.
            final InternalClient session = stub(InternalClient.class, Map.of("getSessionId", new SessionIdImpl(1, id),
                "getSessionProperties", stub(SessionProperties.class, Map.of("getProperties", Map.of("$ServerName", "B")))));
            // put comes before notifyConnected, so the mapping can find the session when it is
            // told of it.
            sessions.put(session);
            sessions.notifyConnected(session);
            // Polls the mapping every 10 ms, up to 1000 times (about 10 seconds). It returns after
            // that even if no entry has appeared.
            for (int i = 0; i < 1000 && mapping.get(session.getSessionId()) == null; i++) {
                Thread.sleep(10);
            }
            return session;
        }

        /**
         * Ask this member's service, as an administrator's session of this member does.
         */
        @SuppressWarnings("unchecked")
        <C, R> CompletableFuture<R> ask(ServiceDefinition<C, R> definition, C request) {
            // The service is looked up by the definition's id and called with a null session
            // description, as in a request from this member's own session; the unchecked cast
            // relies on the installed service matching the definition.
            return ((Service<C, R, SessionDescription>) services.get(definition.getID())).onRequest(null, request)
                .toCompletableFuture();
        }
    }

    /**
     * Shared by send(...) and by the peer services, so that requests are serialised and read with
     * the same serialisers.
     */
    private static final CommandSerialisers SERIALISERS = new CommandSerialisers(new StandardServices(),
        new ServerTopicSelectorParserImpl(new SimpleCache<>()), new MetadataContextServerImpl(), new DataTypesImpl());

    /**
     * The services that this member offers to the others, over the server's services installed.
     */
    private static BasicClusterPeerConnectionCommandServices peers(ServiceImplementations installed,
        SessionIndex index, ClientSessions sessions, ReplicationSessionEventServices events) {
        // Only the collaborators the tests use are supplied: the installed services, index,
        // sessions and event services, plus stubs for registry, config and id generator, with
        // server instance 0; the rest are null, and the wiring callback does nothing.
        return new BasicClusterPeerConnectionCommandServices(
            SERIALISERS, installed, new StandardServices(), null, null, null,
            new ServerTopicSelectorParserImpl(new SimpleCache<>()), null, null, null, null, null, null, null, null,
            stub(ControlRegistry.class, Map.of()), null, index, stub(OneWayServiceLocator.class, Map.of()), sessions,
            stub(ServerConfig.class, Map.of()), null, (common, services) -> { },
            stub(SessionIdGenerator.class, Map.of("getServerInstance", 0L)), null, events, null, null);
    }

    /**
     * Send a command from another member, in the form its control session used.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompletableFuture<Message> send(
        BasicClusterPeerConnectionCommandServices peers, ServiceDefinition definition, Object request)
        throws Exception {
        // Completed by the adapter's response consumer. The future is returned unwaited, and
        // callers bound the wait.
        final CompletableFuture<Message> reply = new CompletableFuture<>();
        // The stubbed peer session reports only the current protocol version, which the adapter
        // uses to handle the message.
        peers.getAdapter().handleServiceMessage(
            stub(ClusterPeerSession.class, Map.of("getProtocolVersion", ProtocolVersion.CURRENT_VERSION)),
            reply::complete,
            ServiceMessage.createRequest(definition.getID(), 1, definition.commandSerialiser(SERIALISERS), request));
        return reply;
    }

    @Test
    void aRequestHandlerRegisteredOnOneMemberIsFoundByTheOthersForItsPath() throws Exception {
        final HazelcastInstance node = node("handlers", 5901);
        try {
            final ClusterHandlerRoutingRegistryImpl handlers = handlers(node);
            // Registers a message receiver for path "h" in the default control group.
            register(handlers, new MessageReceiverControlRegistrationRequest(
                new MessageReceiverControlRegistrationParameters(
                    CommonServices.MESSAGING_RECEIVER_CLIENT, ControlGroup.DEFAULT, "h", List.of()),
                new ConversationId(1)));

            // "h/x" lies under "h", so the lookup for MESSAGING_SEND finds the one member whose
            // session registered, this node's member.
            assertEquals(Set.of(new HazelcastClusterMember(node).getUuid()),
                handlers.getPeersWithRegisteredPathScopeHandler(CommonServices.MESSAGING_SEND, "h/x"));
        }
        finally {
            node.shutdown();
        }
    }

    @Test
    void anAuthenticationHandlerRegisteredOnOneMemberIsFoundByTheOthers() throws Exception {
        final HazelcastInstance node = node("handlers", 5901);
        try {
            final ClusterHandlerRoutingRegistryImpl handlers = handlers(node);
            // Registers an authenticator named "ctl", the name whose global control point
            // register(...) creates.
            register(handlers, new AuthenticatorRegistrationRequest(
                new AuthenticatorRegistrationParameters(CommonServices.AUTHENTICATOR, ControlGroup.DEFAULT, "ctl"),
                new ConversationId(1)));

            // The authenticator is found for the peer authentication service at global scope,
            // without any path.
            assertEquals(Set.of(new HazelcastClusterMember(node).getUuid()),
                handlers.getPeersWithRegisteredGlobalScopeHandler(ServerServices.PEER_AUTHENTICATOR));
        }
        finally {
            node.shutdown();
        }
    }

    /**
     * Register a handler of a session of this member, as its control session would.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(ClusterHandlerRoutingRegistryImpl handlers, ControlRegistrationRequest request)
        throws Exception {

        // The points that the messaging services and the authenticators of the server make
        final ControlRegistry registry = new ControlRegistryImpl(new SystemTimeSource());
        // Registration needs these control points to exist first: topic points for message
        // receivers, and a global point named "ctl" for the authenticator.
        registry.ensureTopicControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);
        registry.ensureGlobalControlPoint(CommonServices.AUTHENTICATOR, "ctl");
        final SessionsToControlPoints sessions = new SessionsToControlPoints(stub(ClientSessions.class, Map.of()));
        // Every request that is not a message receiver registration is treated as an authenticator
        // registration; the parameter converter must match the request type.
        final ControlRegistrationService service = request instanceof MessageReceiverControlRegistrationRequest ?
            new ControlRegistrationService(new StandardServices(), registry, null, sessions,
                new MessageReceiverParametersToControlPoint(), handlers) :
            new ControlRegistrationService(new StandardServices(), registry, null, sessions,
                new AuthenticatorParametersToControlPoint(), handlers);
        final CompletableFuture<Object> registered = new CompletableFuture<>();
        // The registering session is a stub that supplies only an empty service wiring.
        service.onRequest(stub(ClientSession.class, Map.of("getServiceWiring", stub(ServiceWiring.class, Map.of()))),
            request, ServiceImplementations.completing(registered));
        // Waits up to 10 seconds; if registration fails, get throws and the test fails.
        registered.get(10, TimeUnit.SECONDS);
    }
}
