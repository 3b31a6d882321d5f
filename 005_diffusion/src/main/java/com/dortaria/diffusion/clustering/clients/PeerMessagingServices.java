package com.dortaria.diffusion.clustering.clients;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.messaging.MessagingServicesImpl;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * The receiving end of the messaging requests that another member routes to
 * this one: to a handler registered here for a path, to a session of this
 * member, or to the sessions of this member that a filter selects. The other
 * member has checked the sender's permissions.
 * <p>
 * Every request sent on to a session is cancelled if it is not answered
 * within {@link TimeoutSupervisor#OUTBOUND_REQUEST_TIMEOUT}.
 */
@ThreadSafe
final class PeerMessagingServices extends MessagingServicesImpl {

    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final ControlRegistry.TopicControlPoints<MessagingClientForwardSendRequest, MessagingResponse> handlers;
    private final ClientSessions clientSessions;
    private final SessionIndex sessionIndex;
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> filterResponses;

    PeerMessagingServices(
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        ControlRegistry controlRegistry,
        ClientSessions clientSessions,
        TimeoutSupervisor supervisor,
        SessionIndex sessionIndex,
        OneWayServiceLocator serviceLocator) {
        super(controlLoadBalancerPool, controlRegistry, clientSessions, supervisor, sessionIndex, serviceLocator);
        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.handlers = controlRegistry.ensureTopicControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);
        this.clientSessions = clientSessions;
        this.sessionIndex = sessionIndex;
        this.filterResponses = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);
    }

    /**
     * @return the service that sends a request to the handler registered on
     *         this member for its path, with the sender's session properties
     *         that the handler asked for
     */
    CommandService<PeerMessagingSendRequest, MessagingResponse, Object> sendToPath() {
        return (peer, request, callback) -> {
            final MessagingSendRequest send = request.getRequest();
            final ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding =
                handlers.chooseBinding(controlLoadBalancerPool.get(request.getOrigin(), handlers), send.getPath());

            if (binding == null) {
                callback.fail(ErrorReason.UNHANDLED_MESSAGE, "No handler was available to process a request");
                return;
            }

            @SuppressWarnings("unchecked")
            final Collection<String> propertyKeys = (Collection<String>) binding.getAttachment();
            final Map<String, String> properties = propertyKeys == null ?
                Map.of() :
                request.getProperties().entrySet().stream()
                    .filter(entry -> propertyKeys.contains(entry.getKey()) ||
                        propertyKeys.contains(PropertyUtils.isFixedSessionProperty(entry.getKey()) ? "*F" : "*U"))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            callback.bind(withTimeout(binding.getServiceReference().sendCommand(
                new MessagingClientForwardSendRequest(
                    request.getOrigin(),
                    send.getPath(),
                    send.getDataType(),
                    send.getRequest(),
                    properties,
                    null))));
        };
    }

    /**
     * @return the service that sends a request to the request stream of a
     *         session of this member
     */
    CommandService<MessagingClientSendRequest, MessagingResponse, Object> sendToSession() {
        return (peer, request, callback) -> {
            final InternalClient recipient = clientSessions.getInternalClient(request.getSessionId());
            if (recipient == null) {
                callback.fail(ErrorReason.NO_SUCH_SESSION, "No session " + request.getSessionId());
            }
            else {
                callback.bind(send(recipient, request.asMessagingSendRequest()));
            }
        };
    }

    /**
     * @return the service that sends a request to the sessions of this member
     *         that a filter selects, answering with their number; each
     *         response, or failure, goes back to the other member as a
     *         {@link FilterResponse} on the conversation of the request
     */
    CommandService<MessagingClientFilterSendRequest, Integer, ClusterPeerSession> sendToFilter() {
        return (peer, request, callback) -> {
            final Query<SessionProperties> query;
            try {
                query = sessionIndex.parseQueryExcluding(
                    request.getFilter(),
                    ClientType.OTHER,
                    ClientType.MQTT,
                    ClientType.REST);
            }
            catch (ParserException ex) {
                callback.fail(ErrorReason.INVALID_DATA, "Invalid filter " + request.getFilter());
                return;
            }

            final Set<ClientSession> matches = sessionIndex.evaluateClientSessions(query);
            callback.respond(matches.size());

            sendRequestToFilterLocal(
                peer,
                request,
                request.getPath(),
                filterResponses.referenceFor(ConnectionTypeProvider.clientType(), peer.getProtocolVersion()),
                matches);
        };
    }
}
