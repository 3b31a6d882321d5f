/*
 * Builds and holds the table of command services that a server offers to sessions, keyed by
 * service id, next to a matching table of service definitions. start creates each service in a
 * child PicoContainer of the server's container, or reuses a server component of the same type. It
 * installs each one through offer and add, and a service whose dependencies cannot be resolved
 * comes back null and is skipped. add wraps every service with LoggingService, and callback-style
 * services are also wrapped with HandleAccessDenied and adapted to return futures through
 * completing. The REST side forwards gateway client requests to whichever GATEWAY_CLIENT_REQUEST
 * service is installed when the request arrives, and stop empties both tables.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesFilterService;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesService;
import com.dortaria.diffusion.clients.services.ChangePrincipalService;
import com.dortaria.diffusion.clients.services.CloseClientFilterService;
import com.dortaria.diffusion.clients.services.CloseClientService;
import com.dortaria.diffusion.clients.services.GetOwnSessionPropertiesService;
import com.dortaria.diffusion.clients.services.GetSelectorsService;
import com.dortaria.diffusion.clients.services.GetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.ListGlobalPermissionsService;
import com.dortaria.diffusion.clients.services.ListPathPermissionsService;
import com.dortaria.diffusion.clients.services.ReauthenticateService;
import com.dortaria.diffusion.clients.services.RevokeAuthenticationService;
import com.dortaria.diffusion.clients.services.SessionEventListenerDeregistrationService;
import com.dortaria.diffusion.clients.services.SessionEventListenerRegistrationService;
import com.dortaria.diffusion.clients.services.SessionFetchService;
import com.dortaria.diffusion.clients.services.SessionPropertiesListenerRegistrationService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationFilterService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesFilterService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.SetTopicDetailsLevelService;
import com.dortaria.diffusion.clients.services.SubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.SubscriptionControlService;
import com.dortaria.diffusion.clients.services.SubscriptionService;
import com.dortaria.diffusion.clients.services.TopicNotificationDeregistrationService;
import com.dortaria.diffusion.clients.services.TopicNotificationDeselectionService;
import com.dortaria.diffusion.clients.services.TopicNotificationSelectionService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllByFilterService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllControlService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlService;
import com.dortaria.diffusion.clients.services.UnsubscriptionService;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.LoggingService;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.gateway.GatewayClientRequestService;
import com.dortaria.diffusion.gateway.GatewayRegistrationService;
import com.dortaria.diffusion.gateway.GatewaySaveConfigurationService;
import com.dortaria.diffusion.gateway.GatewayServices;
import com.dortaria.diffusion.management.jmx.FetchJmxValuesService;
import com.dortaria.diffusion.replication.missingtopics.PeerHandleMissingTopicService;
import com.dortaria.diffusion.server.control.services.ReplaceLicenceService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.timeseries.query.RangeQueryService;
import com.dortaria.diffusion.servers.ListRemoteServersService;
import com.dortaria.diffusion.servers.RemoveRemoteServerService;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistrationService;
import com.dortaria.diffusion.service.GetMetricsService;
import com.dortaria.diffusion.service.ListMetricAlertsService;
import com.dortaria.diffusion.sessionlocks.AcquireSessionLockService;
import com.dortaria.diffusion.sessionlocks.CancelAcquireSessionLockService;
import com.dortaria.diffusion.sessionlocks.GetSessionLockService;
import com.dortaria.diffusion.sessionlocks.GetSessionLocksService;
import com.dortaria.diffusion.sessionlocks.ReleaseSessionLockService;
import com.dortaria.diffusion.sessiontrees.GetBranchMappingTableService;
import com.dortaria.diffusion.sessiontrees.GetSessionTreeBranchesService;
import com.dortaria.diffusion.sessiontrees.PutBranchMappingTableService;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService;
import com.dortaria.diffusion.statistics.metriccollectors.MetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicService;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchService;
import com.dortaria.diffusion.topics.update.conditional.SetTopicService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesAppendService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesEditService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesTimestampAppendService;
import com.dortaria.diffusion.topics.update.update.stream.CheckUpdateStreamService;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetService;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamService;
import com.dortaria.diffusion.topics.update.update.stream.StreamAddAndSetTopicService;
import com.dortaria.diffusion.topics.update.update.stream.StreamAddTopicService;
import com.dortaria.diffusion.topics.update.update.stream.StreamApplyDeltaService;
import com.dortaria.diffusion.topics.update.update.stream.StreamSetTopicService;
import com.dortaria.diffusion.topics.views.management.CreateTopicViewService;
import com.dortaria.diffusion.topics.views.management.GetTopicViewService;
import com.dortaria.diffusion.topics.views.management.ListTopicViewsService;
import com.dortaria.diffusion.usage.command.UsageSnapshotCommandService;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.PicoException;
import org.picocontainer.Startable;
import org.picocontainer.behaviors.Caching;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * The services that this server offers to its sessions, by service id.
 * <p>
 * The services are created when the server starts, in a container whose
 * parent is the server's container, so each takes its dependencies from the
 * server's components. A service whose dependencies the server does not hold
 * is not offered, and requests for it are refused as unsupported.
 * <p>
 * Callback services are held as {@link Service}s: an access denied exception
 * thrown by a service fails its request with {@link ErrorReason#ACCESS_DENIED},
 * and a failure of the callback completes the request exceptionally with its
 * reason.
 */
@ThreadSafe
public final class ServiceImplementations implements ServiceRegistry<SessionDescription>, RESTRegistry, Startable {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceImplementations.class);

    /**
     * The server's container: the parent of every container built in start, and the first place
     * create looks before building a component itself.
     */
    private final PicoContainer theContainer;

    /**
     * Installed services by definition id, each stored as the LoggingService wrapper built in add
     * rather than the service as passed. A missing key means the id is not offered, so get returns
     * null for it.
     */
    private final ConcurrentMap<Integer, Service<?, ?, ? super SessionDescription>> theServices =
        new ConcurrentHashMap<>();

    /**
     * Definitions by the same ids as theServices. add puts the definition only after its service
     * is accepted, so a rejected duplicate never replaces the definition already held.
     */
    private final ConcurrentMap<Integer, ServiceDefinition<?, ?>> theDefinitions =
        new ConcurrentHashMap<>();

    /**
     * A live view of theDefinitions rather than a snapshot: lookups and streams reflect services
     * added by start and the clearing done by stop.
     */
    private final ServiceDefinitionRegistry theDefinitionRegistry = new ServiceDefinitionRegistry() {
        @Override
        public ServiceDefinition<?, ?> getService(int serviceId) {
            return theDefinitions.get(serviceId);
        }

        @Override
        public Stream<ServiceDefinition<?, ?>> stream() {
            return theDefinitions.values().stream();
        }
    };

    /**
     * Constructor.
     *
     * @param container the server's container, from which the services take
     *        their dependencies
     */
    public ServiceImplementations(PicoContainer container) {
        theContainer = container;
    }

    /**
     * Install a service.
     *
     * @param definition the definition of the service
     * @param service the service
     * @param <C> the request type
     * @param <R> the response type
     * @throws IllegalStateException if a service is already installed for the
     *         definition's id
     */
    public <C, R> void add(ServiceDefinition<C, R> definition, Service<C, R, ? super SessionDescription> service) {
        // putIfAbsent makes the first installation for an id win atomically. On a duplicate the
        // existing service stays in place and nothing is stored. For example, calling start twice
        // without stop throws here on SYSTEM_PING, the first id installed.
        if (theServices.putIfAbsent(definition.getID(), LoggingService.create(service)) != null) {
            // The message reads the service already installed for the id, so it names the
            // implementation that blocked this one.
            throw new IllegalStateException(
                "Existing implementation registered for " + definition + " [" + theServices.get(definition.getID()) + "]");
        }
        theDefinitions.put(definition.getID(), definition);
    }

    /**
     * Install a callback service.
     *
     * @param definition the definition of the service
     * @param service the service
     * @param <C> the request type
     * @param <R> the response type
     * @throws IllegalStateException if a service is already installed for the
     *         definition's id
     */
    public <C, R> void add(ServiceDefinition<C, R> definition, CommandService<C, R, ? super SessionDescription> service) {
        // Wrapping with HandleAccessDenied turns an access denied exception thrown inside the
        // service, such as one from AccessControl.check, into an ACCESS_DENIED failure of the
        // request instead of an escaping exception.
        final CommandService<C, R, SessionDescription> handled = HandleAccessDenied.create(service::onRequest);
        // Adapts the callback form to the future-returning Service form that theServices holds.
        // Each request gets a fresh future, and the callback from completing settles it.
        add(definition, new Service<C, R, SessionDescription>() {
            @Override
            public CompletableFuture<R> onRequest(SessionDescription session, C request) {
                final CompletableFuture<R> result = new CompletableFuture<>();
                // The wrapped service is called synchronously. It may respond later, so the
                // returned future can still be incomplete when onRequest returns.
                handled.onRequest(session, request, completing(result));
                return result;
            }

            @Override
            public String toString() {
                // Delegating toString lets log lines and the duplicate-installation message name
                // the underlying service rather than this anonymous adapter.
                return service.toString();
            }
        });
    }

    /**
     * @param result the future to complete
     * @param <R> the response type
     * @return a callback that completes the future with the response, or
     *         exceptionally with an {@link ErrorReasonException}
     */
    public static <R> CommandService.ServiceCallback<R> completing(CompletableFuture<R> result) {
        // Bridges the callback style to futures. A response completes the future normally, and a
        // failure completes it exceptionally, so a caller waiting on the future sees the failure
        // as an ErrorReasonException.
        return new CommandService.ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                result.complete(response);
            }

            @Override
            public void fail(ErrorReason errorReason, String description) {
                // The reason and description travel together in the exception, so a consumer of
                // the future can recover the ErrorReason and does not have to parse a message.
                result.completeExceptionally(new ErrorReasonException(errorReason, description));
            }
        };
    }

    @Override
    public Service<?, ?, ? super SessionDescription> get(int id) {
        // Returns null for an id with no installed service: one never offered, one whose
        // dependencies were missing at start, or any id after stop.
        return theServices.get(id);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Gateway client requests go to the installed {@code GATEWAY_CLIENT_REQUEST} service, looked up
     * when the request comes; client detail lists come from the server's gateway services, for a
     * caller with {@code VIEW_SERVER}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public CommandService<?, ?, ? super ClientSession> get(RESTName name) {
        // Only GATEWAY_CLIENT_DETAILS is matched here. Every other name falls through to the
        // gateway client request forwarder, matching the choice made in getRESTParameters.
        if (name == RESTName.GATEWAY_CLIENT_DETAILS) {
            // A new wrapper is built on each call. start calls this once to install the same
            // behaviour as GET_GATEWAY_CLIENT_DETAIL_LIST.
            final CommandService<GatewayClientDetailListRequest, GatewayClientDetailList, SessionDescription> details =
                HandleAccessDenied.create((session, request, callback) -> {
                    // A read of gateway state, as the gateway client requests that read
                    AccessControl.check(ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER));
                    // GatewayServices is fetched from the server's container on every request
                    // rather than once, so the component in use is whatever the server holds when
                    // the request arrives.
                    callback.bind(theContainer.getComponent(GatewayServices.class).getClientDetailList(session, request));
                });
            return details;
        }
        // The installed service is looked up per request and not captured here. A forwarder
        // obtained before start therefore fails requests as UNSUPPORTED until start installs
        // GATEWAY_CLIENT_REQUEST, and it fails them the same way again after stop.
        return (CommandService<GatewayClientRequest, GatewayResponse, SessionDescription>) (session, request, callback) -> {
            final Service<GatewayClientRequest, GatewayResponse, ? super SessionDescription> service =
                (Service<GatewayClientRequest, GatewayResponse, ? super SessionDescription>)
                    get(CommonServices.GATEWAY_CLIENT_REQUEST.getID());
            // The installed gateway client request service can be absent when create returned null
            // for it during start. The branch turns that absence into a failure of the request
            // itself.
            if (service == null) {
                callback.fail(ErrorReason.UNSUPPORTED, "Gateway client requests are not offered");
            }
            else {
                // The installed service returns a future, which bind hands to the callback, so the
                // REST caller is answered when that future completes.
                callback.bind(service.onRequest(session, request));
            }
        };
    }

    @Override
    public Class<?>[] getRESTParameters(RESTName name) {
        // Gives the request and response types for each name, in that order. Any name other than
        // GATEWAY_CLIENT_DETAILS gets the gateway client request and response types, because
        // get(RESTName) serves every such name with the forwarder.
        return name == RESTName.GATEWAY_CLIENT_DETAILS ?
            new Class<?>[] {GatewayClientDetailListRequest.class, GatewayClientDetailList.class} :
            new Class<?>[] {GatewayClientRequest.class, GatewayResponse.class};
    }

    /**
     * @return the definitions of the installed services, by service id
     */
    public ServiceDefinitionRegistry getDefinitions() {
        // The same registry object is returned on every call, and its contents change as services
        // are installed and cleared.
        return theDefinitionRegistry;
    }

    /**
     * Create and install the server's services.
     */
    @Override
    public void start() {
        // Caching makes each component a single shared instance within this container. Components
        // registered here, such as the messaging services, are therefore shared by every later
        // service that depends on them, and anything not found here is taken from the server's
        // container.
        final MutablePicoContainer services = new DefaultPicoContainer(new Caching(), theContainer);

        final PingService<SessionDescription> ping = new PingService<>();
        // One PingService instance serves both ping ids, so two entries in theServices and
        // theDefinitions share it.
        add(CommonServices.SYSTEM_PING, (Service<PingRequest, PingResponse, SessionDescription>) ping);
        add(CommonServices.USER_PING, (Service<PingRequest, PingResponse, SessionDescription>) ping);

        // Messaging
        create(services, com.dortaria.diffusion.messaging.MessagingServicesImpl.class);
        // The messaging services component created just above is registered in services, or
        // already held by the server. The send services built next resolve that single cached
        // instance as a dependency. Each send service is wrapped by forClients, so only client
        // sessions reach it.
        offer(CommonServices.MESSAGING_SEND,
            forClients(create(services, com.dortaria.diffusion.messaging.MessagingSendService.class)));
        offer(CommonServices.MESSAGING_RECEIVER_SERVER,
            forClients(create(services, com.dortaria.diffusion.messaging.MessagingSendToSessionService.class)));
        offer(CommonServices.MESSAGING_FILTER_SENDER,
            forClients(create(services, com.dortaria.diffusion.messaging.MessagingFilterSendService.class)));
        // A child of services whose own addition is the message receiver mapping from parameters
        // to control points. The control registration and deregistration services built in it
        // resolve that mapping before any mapping held further up.
        final MutablePicoContainer receivers = new DefaultPicoContainer(new Caching(), services)
            .addComponent(com.dortaria.diffusion.server.control.services.MessageReceiverParametersToControlPoint.class);
        // SessionsToControlPoints is registered here only when the server's container lacks one.
        // Otherwise the server's own instance is reached through the parent chain.
        if (theContainer.getComponent(com.dortaria.diffusion.server.control.services.SessionsToControlPoints.class) == null) {
            receivers.addComponent(com.dortaria.diffusion.server.control.services.SessionsToControlPoints.class);
        }
        // create checks the server's container first. If the server itself held a
        // ControlRegistrationService, that instance would be returned instead of one built with
        // the receiver mapping.
        final CommandService<com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest,
            Void, com.dortaria.diffusion.clients.ClientSession> receiverRegistration =
            create(receivers, com.dortaria.diffusion.server.control.services.ControlRegistrationService.class);
        final CommandService<com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters,
            Void, com.dortaria.diffusion.clients.ClientSession> receiverDeregistration =
            create(receivers, com.dortaria.diffusion.server.control.services.ControlDeregistrationService.class);
        // Each receiver service instance is offered under two definitions, so the MESSAGING_ and
        // MESSAGE_ ids share one registration and one deregistration service.
        offer(CommonServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION, forClients(receiverRegistration));
        offer(CommonServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION, forClients(receiverDeregistration));
        offer(CommonServices.MESSAGE_RECEIVER_CONTROL_REGISTRATION, forClients(receiverRegistration));
        offer(CommonServices.MESSAGE_RECEIVER_CONTROL_DEREGISTRATION, forClients(receiverDeregistration));

        // Security, system authentication and control registrations
        offer(CommonServices.GET_SECURITY, create(services, com.dortaria.diffusion.security.GetSecurityService.class));
        offer(CommonServices.UPDATE_SECURITY,
            create(services, com.dortaria.diffusion.security.UpdateSecurityService.class));
        offer(CommonServices.GET_SYSTEM_AUTHENTICATION,
            create(services, com.dortaria.diffusion.security.GetSystemAuthenticationService.class));
        offer(CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
            create(services, com.dortaria.diffusion.security.UpdateSystemAuthenticationService.class));
        // A separate child of services for server, topic and authenticator controls. offerControl
        // gives each kind its own child of this container, so their parameter mappings do not mix.
        final MutablePicoContainer controls = new DefaultPicoContainer(new Caching(), services);
        final Class<?> sessionsToControlPoints =
            com.dortaria.diffusion.server.control.services.SessionsToControlPoints.class;
        // The same conditional registration as for receivers: the server's own
        // SessionsToControlPoints, when present, is reached through the parent and is not
        // duplicated.
        if (theContainer.getComponent(sessionsToControlPoints) == null) {
            controls.addComponent(sessionsToControlPoints);
        }
        offerControl(controls,
            com.dortaria.diffusion.server.control.services.ServerParametersToControlPoint.class,
            CommonServices.SERVER_CONTROL_REGISTRATION, CommonServices.SERVER_CONTROL_DEREGISTRATION);
        offerControl(controls,
            com.dortaria.diffusion.server.control.services.TopicParametersToControlPoint.class,
            CommonServices.TOPIC_CONTROL_REGISTRATION, CommonServices.TOPIC_CONTROL_DEREGISTRATION);
        offerControl(controls,
            com.dortaria.diffusion.server.control.services.AuthenticatorParametersToControlPoint.class,
            CommonServices.AUTHENTICATOR_REGISTRATION, CommonServices.AUTHENTICATOR_DEREGISTRATION);

        // Topic add, removal and fetch
        offer(CommonServices.TOPIC_ADD,
            create(services, com.dortaria.diffusion.topics.update.conditional.TopicAddService.class));
        offer(CommonServices.TOPIC_REMOVAL,
            create(services, com.dortaria.diffusion.topics.removal.TopicRemovalService.class));
        offer(CommonServices.FETCH_QUERY,
            forClients(create(services, com.dortaria.diffusion.clients.services.FetchQueryService.class)));
        offer(CommonServices.REMOVE_TOPIC_VIEW,
            create(services, com.dortaria.diffusion.topics.views.management.RemoveTopicViewService.class));
        offer(CommonServices.SET_METRIC_ALERT,
            create(services, com.dortaria.diffusion.service.SetMetricAlertService.class));
        offer(CommonServices.REMOVE_METRIC_ALERT,
            create(services, com.dortaria.diffusion.service.RemoveMetricAlertService.class));
        offer(CommonServices.CREATE_REMOTE_SERVER,
            create(services, com.dortaria.diffusion.servers.CreateRemoteServerService.class));
        offer(CommonServices.CHECK_REMOTE_SERVER,
            create(services, com.dortaria.diffusion.servers.CheckRemoteServerService.class));

        // Subscriptions and topic notifications of the session itself
        offer(CommonServices.SUBSCRIBE, forClients(create(services, SubscriptionService.class)));
        // The services in this group are wrapped by forClients, apart from GET_SELECTORS, which is
        // offered to any session description.
        offer(CommonServices.UNSUBSCRIBE, forClients(create(services, UnsubscriptionService.class)));
        offer(CommonServices.UNSUBSCRIBE_ALL, forClients(create(services, UnsubscribeAllService.class)));
        offer(CommonServices.GET_SELECTORS, create(services, GetSelectorsService.class));
        offer(CommonServices.TOPIC_NOTIFICATION_SELECTION,
            forClients(create(services, TopicNotificationSelectionService.class)));
        offer(CommonServices.TOPIC_NOTIFICATION_DESELECTION,
            forClients(create(services, TopicNotificationDeselectionService.class)));
        offer(CommonServices.TOPIC_NOTIFICATION_DEREGISTRATION,
            forClients(create(services, TopicNotificationDeregistrationService.class)));
        offer(CommonServices.SET_TOPIC_DETAILS_LEVEL, forClients(create(services, SetTopicDetailsLevelService.class)));
        offer(CommonServices.RANGE_QUERY, forClients(create(services, RangeQueryService.class)));

        // Authentication and permissions of the session itself
        offer(CommonServices.CHANGE_PRINCIPAL, forClients(create(services, ChangePrincipalService.class)));
        offer(CommonServices.RE_AUTHENTICATE, forClients(create(services, ReauthenticateService.class)));
        offer(CommonServices.LIST_GLOBAL_PERMISSIONS, forClients(create(services, ListGlobalPermissionsService.class)));
        offer(CommonServices.LIST_PATH_PERMISSIONS, forClients(create(services, ListPathPermissionsService.class)));
        offer(CommonServices.GET_OWN_SESSION_PROPERTIES,
            forClients(create(services, GetOwnSessionPropertiesService.class)));

        // Subscription and client control
        offer(CommonServices.SUBSCRIBE_CONTROL, create(services, SubscriptionControlService.class));
        offer(CommonServices.UNSUBSCRIBE_CONTROL, create(services, UnsubscriptionControlService.class));
        offer(CommonServices.FILTER_SUBSCRIBE, create(services, SubscriptionControlFilterService.class));
        offer(CommonServices.FILTER_UNSUBSCRIBE, create(services, UnsubscriptionControlFilterService.class));
        offer(CommonServices.UNSUBSCRIBE_ALL_CONTROL, create(services, UnsubscribeAllControlService.class));
        offer(CommonServices.UNSUBSCRIBE_ALL_BY_FILTER, create(services, UnsubscribeAllByFilterService.class));
        offer(CommonServices.CLOSE_CLIENT, create(services, CloseClientService.class));
        offer(CommonServices.CLOSE_CLIENT_FILTER, create(services, CloseClientFilterService.class));
        offer(CommonServices.SET_CLIENT_CONFLATION, create(services, SetClientQueueConflationService.class));
        offer(CommonServices.SET_CLIENT_CONFLATION_FILTER,
            create(services, SetClientQueueConflationFilterService.class));
        offer(CommonServices.GET_SESSION_PROPERTIES, create(services, GetSessionPropertiesService.class));
        offer(CommonServices.SET_SESSION_PROPERTIES, create(services, SetSessionPropertiesService.class));
        offer(CommonServices.SET_SESSION_PROPERTIES_FILTER, create(services, SetSessionPropertiesFilterService.class));
        offer(CommonServices.CHANGE_AUTHORISATION_ROLES, create(services, ChangeAuthorisationRolesService.class));
        offer(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
            create(services, ChangeAuthorisationRolesFilterService.class));
        offer(CommonServices.REVOKE_AUTHENTICATION, create(services, RevokeAuthenticationService.class));
        offer(CommonServices.SESSION_FETCH, create(services, SessionFetchService.class));
        // This definition comes from StandardServices rather than CommonServices, but it is
        // installed the same way, into the same table by id.
        offer(StandardServices.MQTT_SESSION_TAKE_OVER,
            create(services, com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOverService.class));
        // Listener registrations are wrapped by forClients, so a session that is not an
        // InternalClient is refused as UNSUPPORTED and never reaches the service.
        offer(CommonServices.SESSION_PROPERTIES_REGISTRATION_2,
            forClients(create(services, SessionPropertiesListenerRegistrationService.class)));
        offer(CommonServices.SESSION_EVENT_REGISTRATION,
            forClients(create(services, SessionEventListenerRegistrationService.class)));
        offer(CommonServices.SESSION_EVENT_DEREGISTRATION,
            forClients(create(services, SessionEventListenerDeregistrationService.class)));

        // Session locks
        offer(CommonServices.ACQUIRE_SESSION_LOCK, forClients(create(services, AcquireSessionLockService.class)));
        offer(CommonServices.CANCEL_ACQUIRE_SESSION_LOCK,
            forClients(create(services, CancelAcquireSessionLockService.class)));
        offer(CommonServices.RELEASE_SESSION_LOCK, forClients(create(services, ReleaseSessionLockService.class)));
        // The lock queries are not wrapped by forClients, unlike acquire, cancel and release
        // above, so any session description reaches them.
        offer(CommonServices.GET_SESSION_LOCK, create(services, GetSessionLockService.class));
        offer(CommonServices.GET_SESSION_LOCKS, create(services, GetSessionLocksService.class));

        // Topic updates and time series
        offer(CommonServices.SET_TOPIC, create(services, SetTopicService.class));
        offer(CommonServices.ADD_AND_SET_TOPIC, create(services, AddAndSetTopicService.class));
        offer(CommonServices.APPLY_JSON_PATCH, create(services, ApplyJSONPatchService.class));
        offer(CommonServices.CREATE_UPDATE_STREAM, create(services, CreateUpdateStreamService.class));
        offer(CommonServices.CREATE_UPDATE_STREAM_AND_SET, create(services, CreateUpdateStreamAndSetService.class));
        offer(CommonServices.CHECK_UPDATE_STREAM, create(services, CheckUpdateStreamService.class));
        offer(CommonServices.STREAM_SET_TOPIC, create(services, StreamSetTopicService.class));
        offer(CommonServices.STREAM_APPLY_DELTA, create(services, StreamApplyDeltaService.class));
        offer(CommonServices.STREAM_ADD_TOPIC, create(services, StreamAddTopicService.class));
        offer(CommonServices.STREAM_ADD_AND_SET_TOPIC, create(services, StreamAddAndSetTopicService.class));
        offer(CommonServices.TIME_SERIES_APPEND, create(services, TimeSeriesAppendService.class));
        offer(CommonServices.TIME_SERIES_TIMESTAMP_APPEND, create(services, TimeSeriesTimestampAppendService.class));
        offer(CommonServices.TIME_SERIES_EDIT, create(services, TimeSeriesEditService.class));

        // Topic views, session trees, remote servers and gateways
        offer(CommonServices.CREATE_TOPIC_VIEW, create(services, CreateTopicViewService.class));
        offer(CommonServices.GET_TOPIC_VIEW, create(services, GetTopicViewService.class));
        offer(CommonServices.LIST_TOPIC_VIEWS, create(services, ListTopicViewsService.class));
        offer(CommonServices.PUT_BRANCH_MAPPING_TABLE, create(services, PutBranchMappingTableService.class));
        offer(CommonServices.GET_BRANCH_MAPPING_TABLE, create(services, GetBranchMappingTableService.class));
        offer(CommonServices.GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS,
            create(services, GetSessionTreeBranchesService.class));
        offer(CommonServices.LIST_REMOTE_SERVERS, create(services, ListRemoteServersService.class));
        offer(CommonServices.REMOVE_REMOTE_SERVER, create(services, RemoveRemoteServerService.class));
        offer(CommonServices.SECONDARY_ACCEPTOR_REGISTRATION,
            forClients(create(services, SecondaryAcceptorRegistrationService.class)));
        offer(CommonServices.MISSING_TOPIC_PROPAGATOR, create(services, PeerHandleMissingTopicService.class));
        offer(CommonServices.GATEWAY_REGISTRATION, create(services, GatewayRegistrationService.class));
        offer(CommonServices.GATEWAY_SAVE_CONFIGURATION, create(services, GatewaySaveConfigurationService.class));
        // The service installed under this id is the one the REST forwarder in get(RESTName) looks
        // up on each request.
        offer(CommonServices.GATEWAY_CLIENT_REQUEST, create(services, GatewayClientRequestService.class));
        offer(CommonServices.GATEWAY_VALIDATION,
            create(services, com.dortaria.diffusion.gateway.GatewayValidationService.class));
        offer(CommonServices.REGISTER_GATEWAY_CLIENT,
            create(services, com.dortaria.diffusion.gateway.RegisterGatewayClientService.class));
        offer(CommonServices.REMOVE_GATEWAY_CLIENT,
            create(services, com.dortaria.diffusion.gateway.RemoveGatewayClientService.class));
        offer(CommonServices.GET_GATEWAY_CLIENTS,
            create(services, com.dortaria.diffusion.gateway.GetGatewayClientsService.class));
        // get(RESTName) never returns null for this name, so this definition is always installed,
        // whatever gateway components the server holds. Only the lookup made at request time
        // depends on them.
        offer(CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST,
            (CommandService<GatewayClientDetailListRequest, GatewayClientDetailList, SessionDescription>)
                get(RESTName.GATEWAY_CLIENT_DETAILS));

        // Metrics, JMX values, usage and the licence
        offer(CommonServices.GET_SERVER_METRICS, forClients(create(services, GetServerMetricsService.class)));
        offer(StandardServices.GET_MEASURED_ENTITY_CLASS_METRICS,
            create(services, GetMeasuredEntityClassMetricsService.class));
        offer(CommonServices.GET_METRICS, create(services, GetMetricsService.class));
        offer(CommonServices.LIST_METRIC_ALERTS, create(services, ListMetricAlertsService.class));
        // The metric collector services are taken only from the server's container, never created.
        // When the server lacks them, none of the three definitions for that kind is offered.
        offerCollectors(SessionMetricCollectorServices.class, CommonServices.PUT_SESSION_METRIC_COLLECTOR,
            CommonServices.REMOVE_SESSION_METRIC_COLLECTOR, CommonServices.LIST_SESSION_METRIC_COLLECTORS,
            SessionMetricCollectorList::new);
        offerCollectors(TopicMetricCollectorServices.class, CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
            CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR, CommonServices.LIST_TOPIC_METRIC_COLLECTORS,
            TopicMetricCollectorList::new);
        offer(CommonServices.FETCH_JMX_VALUES, create(services, FetchJmxValuesService.class));
        offer(CommonServices.USAGE_SNAPSHOT, create(services, UsageSnapshotCommandService.class));
        offer(CommonServices.REPLACE_LICENCE, create(services, ReplaceLicenceService.class));

        // The count is of installed ids, not of distinct service objects: the shared ping service,
        // for example, counts twice.
        LOG.debug("{} services offered", theServices.size());
    }

    /**
     * Remove the services.
     */
    @Override
    public void stop() {
        // Clearing both tables makes get return null for every id, and it lets a later start
        // install everything again without duplicate-id failures.
        theServices.clear();
        theDefinitions.clear();
    }

    private <C, R> void offer(
        ServiceDefinition<C, R> definition,
        CommandService<C, R, ? super SessionDescription> service) {
        // A null service comes from create or forClients when a dependency is missing. Skipping it
        // leaves the id unoffered, so requests for it find no service.
        if (service != null) {
            add(definition, service);
        }
    }

    /**
     * Offer the registration and deregistration of one kind of control, whose
     * parameters map to control points as the given component does.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <Q, P> void offerControl(
        MutablePicoContainer controls,
        Class<?> parametersToControlPoint,
        ServiceDefinition<Q, Void> registration,
        ServiceDefinition<P, Void> deregistration) {
        // A fresh caching child per control kind, holding that kind's parameter mapping, so the
        // registration and deregistration services built in it both resolve the same mapping, one
        // instance shared by the pair.
        final MutablePicoContainer container =
            new DefaultPicoContainer(new Caching(), controls).addComponent(parametersToControlPoint);
        // The raw ControlRegistrationService is offered under the typed definition, which is why
        // the unchecked and rawtypes warnings are suppressed. Both services are wrapped by
        // forClients.
        offer(registration, forClients(
            create(container, com.dortaria.diffusion.server.control.services.ControlRegistrationService.class)));
        offer(deregistration, forClients(
            create(container, com.dortaria.diffusion.server.control.services.ControlDeregistrationService.class)));
    }

    /**
     * Offer the put, removal and list of one kind of metric collector, through the server's
     * services of that kind: changed with CONTROL_SERVER, listed with VIEW_SERVER.
     */
    private <T extends Metrics.MetricCollector, U, L> void offerCollectors(
        Class<? extends MetricCollectorServices<T, U>> type,
        ServiceDefinition<T, U> put,
        ServiceDefinition<String, Void> remove,
        ServiceDefinition<Void, L> list,
        Function<List<T>, L> toList) {
        // Looked up once at start and captured by the three lambdas below. A later change to the
        // server's container does not reach them.
        final MetricCollectorServices<T, U> collectors = theContainer.getComponent(type);
        // The warning names only the put definition, but the early return leaves remove and list
        // unoffered as well.
        if (collectors == null) {
            LOG.warn("Service {} not offered: no {}", put, type.getSimpleName());
            return;
        }
        // AccessControl.check runs before any change. When it throws, the HandleAccessDenied
        // wrapper installed by add fails the request with ACCESS_DENIED and the put is never made.
        offer(put, (session, collector, callback) -> {
            AccessControl.check(ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER));
            callback.bind(collectors.put(session, collector));
        });
        offer(remove, (session, name, callback) -> {
            AccessControl.check(ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER));
            callback.bind(collectors.remove(session, name));
        });
        // The list request carries no data. The current collectors are read and converted by
        // toList, for example SessionMetricCollectorList::new, then returned directly through
        // respond instead of a future.
        offer(list, (session, request, callback) -> {
            AccessControl.check(ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER));
            callback.respond(toList.apply(collectors.getCollectors()));
        });
    }

    /**
     * @return the server's component of the type, else one created with the
     *         server's components; null, logged, if the server lacks one of
     *         its dependencies
     */
    private <T> T create(MutablePicoContainer services, Class<T> type) {
        // A component the server already holds takes precedence and is returned without
        // registering anything in the given container, so its dependencies are whatever the server
        // used.
        final T existing = theContainer.getComponent(type);
        if (existing != null) {
            return existing;
        }
        try {
            // Registering then fetching makes Pico resolve the constructor dependencies from this
            // container and its parents. Because of Caching, a second create of the same type in
            // the same container reaches the server's check first or returns the cached instance.
            services.addComponent(type);
            return services.getComponent(type);
        }
        catch (PicoException e) {
            // An unresolvable dependency is logged and turned into null, so one missing component
            // removes only the services that need it and does not stop the server from starting.
            LOG.warn("Service {} not offered: {}", type.getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * A service that takes client sessions: requests from other sessions are
     * refused as unsupported.
     */
    private static <C, R> CommandService<C, R, SessionDescription> forClients(
        CommandService<C, R, ? super InternalClient> service) {
        // Passing null through lets callers wrap the result of create unchecked and leave offer to
        // skip it.
        if (service == null) {
            return null;
        }
        return new CommandService<C, R, SessionDescription>() {
            @Override
            public void onRequest(SessionDescription session, C request, ServiceCallback<R> callback) {
                // Only InternalClient sessions reach the wrapped service. Any other session
                // description is refused without the service being called.
                if (session instanceof InternalClient) {
                    service.onRequest((InternalClient) session, request, callback);
                }
                else {
                    // The refusal names the wrapped service through its toString, so the
                    // description says which service rejected the session.
                    callback.fail(ErrorReason.UNSUPPORTED, service + " serves client sessions only");
                }
            }

            @Override
            public String toString() {
                // Delegating toString keeps the wrapped service's name in LoggingService output
                // and in the refusal message above.
                return service.toString();
            }
        };
    }
}
