package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.listeners.PeerSessionEventDeregistrationService;
import com.dortaria.diffusion.clients.properties.listeners.PeerSessionEventRegistrationService;
import com.dortaria.diffusion.clients.properties.listeners.PeerSessionEventService;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServices;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesFilterService;
import com.dortaria.diffusion.clients.services.CloseClientFilterService;
import com.dortaria.diffusion.clients.services.SessionFetchService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationFilterService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesFilterService;
import com.dortaria.diffusion.clients.services.SubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllByFilterService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.clustering.NullClientControlClusteringStrategies;
import com.dortaria.diffusion.clustering.command.ClusteringMessagingServices;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.gateway.GatewayServices;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.management.jmx.FetchJmxValuesService;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;
import com.dortaria.diffusion.replication.missingtopics.PeerHandleMissingTopicService;
import com.dortaria.diffusion.replication.streams.inbound.PartitionEventService;
import com.dortaria.diffusion.replication.streams.inbound.RemoveSerialisedObjectService;
import com.dortaria.diffusion.replication.streams.inbound.SendSerialisedObjectService;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicAddedService;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicAddedWithValueService;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicRemovedService;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.PeerAuthenticatorService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.servers.RemoteServerServices;
import com.dortaria.diffusion.service.MetricAlertServices;
import com.dortaria.diffusion.service.PrometheusMetricsServices;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServices;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The command services offered to the sessions of other members of the
 * cluster.
 * <p>
 * Two registries are built. The common registry holds the services that run
 * without a peer session: a peer reaches them through its session, and this
 * member reaches them through its local connection. It falls back to the
 * server's own services, which the server builds from the same components
 * given here. The peer registry holds the services that take the peer session
 * itself or that only peers call (authentication, replication streams,
 * missing topics, session events, messaging routed between members,
 * forwarding) and falls back to the common registry. Services reached
 * through the common registry from a peer are given no session, as on the
 * local connection.
 */
@Immutable
public class BasicClusterPeerConnectionCommandServices implements ClusterPeerConnectionCommandServices {

    private final ServiceMessageHandler<ClusterPeerSession> adapter;

    private final Registry<SessionDescription> commonRegistry;

    /**
     * Create the services.
     * <p>
     * The security, topic view, metric, remote server, gateway and branch
     * mapping components serve the common services, which come from the
     * server's service registry.
     *
     * @param additionalServices adds the services of a variant to both
     *        registries
     */
    public BasicClusterPeerConnectionCommandServices(
            final SerialisationContext serialisers,
            final ServiceImplementations serviceRegistry,
            final ServiceDefinitionRegistry serviceDefinitions,
            final AuthenticationManager authenticationManager,
            final TopicTree topicTree,
            final MissingTopicNotifierFactory missingTopicNotifierFactory,
            final ServerTopicSelectorParser parser,
            final SecurityServices securityServices,
            final TopicViewServices topicViewServices,
            final SessionMetricCollectorServices sessionMetrics,
            final TopicMetricCollectorServices topicMetricCollectorServices,
            final RemoteServerServices remoteServerServices,
            final GatewayServices gatewayServices,
            final BranchMappingTableServices branchMappingTableServices,
            final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            final ControlRegistry controlRegistry,
            final TimeoutSupervisor supervisor,
            final SessionIndex sessionIndex,
            final OneWayServiceLocator serviceLocator,
            final ClientSessions clientSessions,
            final ServerConfig serverConfig,
            final MetricsServices metricsServices,
            final AdditionalServices additionalServices,
            final SessionIdGenerator sessionIdGenerator,
            final PrometheusMetricsServices prometheusMetricsServices,
            final ReplicationSessionEventServices sessionEventServices,
            final MetricAlertServices metricAlertServices,
            final JmxServicesImpl jmxServices) {
        final ServiceDefinitionRegistry definitions = new PeerServiceDefinitions(serviceRegistry.getDefinitions());

        commonRegistry = new Registry<>(serviceRegistry);
        // This member's JMX values: the server's own service fans out to every member
        commonRegistry.add(CommonServices.FETCH_JMX_VALUES, new FetchJmxValuesService(jmxServices));
        final Registry<ClusterPeerSession> services = new Registry<>(
            id -> {
                final Service<?, ?, ? super SessionDescription> common = commonRegistry.get(id);
                return common == null ? null : withoutSession(common);
            });

        services.add(
            ServerServices.PEER_AUTHENTICATOR,
            new PeerAuthenticatorService(authenticationManager));
        services.add(
            ServerServices.FORWARDING_COMMAND_SERVICE,
            new ForwardingService(
                serialisers, new PeerServiceDefinitions(serviceRegistry.getDefinitions()), commonRegistry));
        services.add(
            ServerServices.PEER_HANDLE_MISSING_TOPIC,
            new PeerHandleMissingTopicService(
                topicTree,
                missingTopicNotifierFactory,
                parser,
                serverConfig,
                sessionIdGenerator));

        // Replication streams: the routing comes from the peer session
        services.add(ServerServices.PARTITION_EVENT, new PartitionEventService());
        services.add(ServerServices.REPLICATION_STREAM_TOPIC_ADDED, new ReplicationTopicAddedService());
        services.add(
            ServerServices.REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE,
            new ReplicationTopicAddedWithValueService());
        services.add(ServerServices.REPLICATION_STREAM_TOPIC_REMOVED, new ReplicationTopicRemovedService());
        services.add(ServerServices.SEND_SERIALISED_OBJECT, new SendSerialisedObjectService());
        services.add(ServerServices.REMOVE_SERIALISED_OBJECT, new RemoveSerialisedObjectService());

        // Session events that members register with each other
        services.add(ServerServices.PEER_SESSION_EVENT, new PeerSessionEventService(sessionEventServices));
        services.add(
            CommonServices.SESSION_EVENT_REGISTRATION,
            new PeerSessionEventRegistrationService(sessionEventServices));
        services.add(
            CommonServices.SESSION_EVENT_DEREGISTRATION,
            new PeerSessionEventDeregistrationService(sessionEventServices));

        // Messaging that another member routes to this one, and the responses of the sessions
        // of other members that a filter selected
        final PeerMessagingServices messaging = new PeerMessagingServices(
            controlLoadBalancerPool,
            controlRegistry,
            clientSessions,
            supervisor,
            sessionIndex,
            serviceLocator);
        services.add(ServerServices.PEER_MESSAGING_SEND, messaging.sendToPath());
        services.add(ServerServices.PEER_MESSAGING_SEND_CLIENT, messaging.sendToSession());
        services.add(ServerServices.PEER_MESSAGING_SEND_FILTER, messaging.sendToFilter());
        services.add(CommonServices.FILTER_RESPONSE, new ClusteringMessagingServices.FilterResponseResultReceiver());

        // Subscriptions, client control and session fetches by filter that another member asks for act on the
        // sessions of this member only: that member asks every member itself
        final ClientServicesImpl localClientServices = new ClientServicesImpl(clientSessions, parser, sessionIndex);
        final NullClientControlClusteringStrategies thisMemberOnly = new NullClientControlClusteringStrategies();
        services.add(CommonServices.FILTER_SUBSCRIBE, new SubscriptionControlFilterService(localClientServices));
        services.add(CommonServices.FILTER_UNSUBSCRIBE, new UnsubscriptionControlFilterService(localClientServices));
        services.add(
            CommonServices.UNSUBSCRIBE_ALL_BY_FILTER, new UnsubscribeAllByFilterService(localClientServices));
        services.add(CommonServices.CLOSE_CLIENT_FILTER, new CloseClientFilterService(sessionIndex, thisMemberOnly));
        services.add(CommonServices.SET_CLIENT_CONFLATION_FILTER,
            new SetClientQueueConflationFilterService(sessionIndex, clientSessions, thisMemberOnly));
        services.add(CommonServices.SET_SESSION_PROPERTIES_FILTER,
            new SetSessionPropertiesFilterService(sessionIndex, thisMemberOnly));
        services.add(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
            new ChangeAuthorisationRolesFilterService(sessionIndex, thisMemberOnly));
        services.add(CommonServices.SESSION_FETCH, new SessionFetchService(sessionIndex, thisMemberOnly));

        additionalServices.addServices(commonRegistry, services);

        adapter = new ServiceAdapter<>(
            services,
            definitions,
            serialisers,
            new ClusterPeerSessionServiceContext());
    }

    @Override
    public final ServiceMessageHandler<ClusterPeerSession> getAdapter() {
        return adapter;
    }

    /**
     * @return the services that run without a peer session, for the local
     *         connection of this member
     */
    public final ServiceRegistry<SessionDescription> getCommonRegistry() {
        return commonRegistry;
    }

    private static <C, R> Service<C, R, Object> withoutSession(Service<C, R, ? super SessionDescription> service) {
        return (session, request) -> service.onRequest(null, request);
    }

    /**
     * Adds the services of a variant. Where there are none, pass
     * {@code (commonRegistry, services) -> { }}.
     */
    @FunctionalInterface
    public interface AdditionalServices {

        /**
         * @param commonRegistry the services that run without a peer session
         * @param services the services offered to peer sessions
         */
        void addServices(Registry<SessionDescription> commonRegistry, Registry<ClusterPeerSession> services);
    }

    /**
     * Services by service id, over those of another registry.
     *
     * @param <S> the session type
     */
    @ThreadSafe
    public static final class Registry<S> implements ServiceRegistry<S> {

        private final ConcurrentMap<Integer, Service<?, ?, ? super S>> services = new ConcurrentHashMap<>();

        private final ServiceRegistry<S> fallback;

        Registry(ServiceRegistry<S> fallback) {
            this.fallback = fallback;
        }

        /**
         * Install a callback service.
         *
         * @param definition the definition of the service
         * @param service the service
         * @param <C> the request type
         * @param <R> the response type
         */
        public <C, R> void add(ServiceDefinition<C, R> definition, CommandService<C, R, ? super S> service) {
            services.put(definition.getID(), new Service<C, R, S>() {
                @Override
                public CompletionStage<R> onRequest(S session, C request) {
                    final CompletableFuture<R> result = new CompletableFuture<>();
                    try {
                        service.onRequest(session, request, ServiceImplementations.completing(result));
                    }
                    catch (RuntimeException e) {
                        result.completeExceptionally(e);
                    }
                    return result;
                }

                @Override
                public String toString() {
                    return service.toString();
                }
            });
        }

        @Override
        public Service<?, ?, ? super S> get(int id) {
            final Service<?, ?, ? super S> service = services.get(id);
            return service != null ? service : fallback.get(id);
        }
    }

    /**
     * The definitions of the server's services, with those of the services
     * offered to peers only.
     */
    @Immutable
    private static final class PeerServiceDefinitions implements ServiceDefinitionRegistry {

        private final ServiceDefinitionRegistry serverDefinitions;

        PeerServiceDefinitions(ServiceDefinitionRegistry serverDefinitions) {
            this.serverDefinitions = serverDefinitions;
        }

        @Override
        public ServiceDefinition<?, ?> getService(int serviceId) {
            final ServiceDefinition<?, ?> peerDefinition =
                serviceId >= 0 && serviceId < ServerServices.BY_SERVICE_ID.length ?
                    ServerServices.BY_SERVICE_ID[serviceId] :
                    null;
            final ServiceDefinition<?, ?> serverDefinition =
                peerDefinition != null ? peerDefinition : serverDefinitions.getService(serviceId);
            // The services past the server's registry are defined by the common services only
            return serverDefinition != null || serviceId < 0 || serviceId >= CommonServices.BY_SERVICE_ID.length ?
                serverDefinition :
                CommonServices.BY_SERVICE_ID[serviceId];
        }

        @Override
        public Stream<ServiceDefinition<?, ?>> stream() {
            final int serverEnd = serverDefinitions.stream()
                .filter(Objects::nonNull)
                .mapToInt(ServiceDefinition::getID)
                .max()
                .orElse(-1) + 1;
            return IntStream.range(0, Math.max(serverEnd, ServerServices.BY_SERVICE_ID.length))
                .mapToObj(this::getService);
        }
    }

    /**
     * Runs a command that another member forwarded on behalf of one of its
     * sessions. The command and the response travel in the serialised form of
     * the definition that the server installed the service under for its
     * clients, for the client type and protocol of the session
     * described, and the command runs with the permissions of
     * the session described.
     */
    @Immutable
    private static final class ForwardingService
        implements CommandService<ForwardedCommandRequest, IBytes, Object> {

        private final SerialisationContext serialisers;
        private final ServiceDefinitionRegistry definitions;
        private final ServiceRegistry<SessionDescription> registry;

        ForwardingService(
            SerialisationContext serialisers,
            ServiceDefinitionRegistry definitions,
            ServiceRegistry<SessionDescription> registry) {
            this.serialisers = serialisers;
            this.definitions = definitions;
            this.registry = registry;
        }

        @Override
        public void onRequest(Object peer, ForwardedCommandRequest request, ServiceCallback<IBytes> callback) {
            final ServiceDefinition<?, ?> definition = definitions.getService(request.getServiceId());
            final Service<?, ?, ? super SessionDescription> service = registry.get(request.getServiceId());
            if (definition == null || service == null) {
                callback.fail(ErrorReason.UNSUPPORTED, "No service " + request.getServiceId() + " to forward to");
                return;
            }
            try {
                callback.bind(forward(definition, service, request));
            }
            catch (IOException e) {
                callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
            }
        }

        @SuppressWarnings("unchecked")
        private <C, R> CompletionStage<IBytes> forward(
            ServiceDefinition<C, R> definition,
            Service<?, ?, ? super SessionDescription> service,
            ForwardedCommandRequest request) throws IOException {

            // The command came in the form of the session's client type and protocol, and the
            // response goes back to that session in the same form
            final ClientType type = request.getSession().getConnectionType().getClientType();
            final int protocol = request.getSession().getProtocolVersion().asByte();
            final C command =
                definition.requestSerialiserFor(serialisers, type, protocol).read(request.getCommand().asInputStream());
            final CompletionStage<R> response;
            try (CurrentPrincipal.RestoreAuthentication restore =
                     CurrentPrincipal.withAuthenticatedPrincipal(request.getSession())) {
                response = ((Service<C, R, ? super SessionDescription>) service).onRequest(request.getSession(), command);
            }
            return response.thenApply(value -> {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    definition.responseSerialiserFor(serialisers, type, protocol).write(out, value);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return IBytes.toIBytes(out.toByteArray());
            });
        }

        @Override
        public String toString() {
            return "ForwardingService";
        }
    }
}
