package com.dortaria.diffusion.messaging;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * The server side of messaging: requests sent to a path, routed to the
 * handler that a session registered for the path, and requests sent to a
 * session or to the sessions a filter selects, routed to their request
 * streams.
 * <p>
 * Every request sent on to a session is cancelled if it is not answered
 * within {@link TimeoutSupervisor#OUTBOUND_REQUEST_TIMEOUT}.
 */
@ThreadSafe
public class MessagingServicesImpl {

    private static final I18nLogger LOG = I18nLogger.getLogger(MessagingServicesImpl.class);

    private static final ImmutableEnumSet<PathPermission> SEND_TO_MESSAGE_HANDLER =
        ImmutableEnumSet.of(PathPermission.SEND_TO_MESSAGE_HANDLER);

    private static final ImmutableEnumSet<PathPermission> SEND_TO_SESSION =
        ImmutableEnumSet.of(PathPermission.SEND_TO_SESSION);

    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final ControlRegistry.TopicControlPoints<MessagingClientForwardSendRequest, MessagingResponse> handlers;
    private final ClientSessions clientSessions;
    private final TimeoutSupervisor supervisor;
    private final SessionIndex sessionIndex;
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> filterResponses;

    /**
     * Constructor.
     *
     * @param controlLoadBalancerPool chooses among the handlers registered for a path
     * @param controlRegistry the registry of the handlers of control sessions
     * @param clientSessions the sessions of this server
     * @param supervisor times out the requests sent on to sessions
     * @param sessionIndex evaluates session filters
     * @param serviceLocator sends the responses of the sessions a filter selects
     */
    public MessagingServicesImpl(
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        ControlRegistry controlRegistry,
        ClientSessions clientSessions,
        TimeoutSupervisor supervisor,
        SessionIndex sessionIndex,
        OneWayServiceLocator serviceLocator) {

        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.handlers = controlRegistry.ensureTopicControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);
        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
        this.sessionIndex = sessionIndex;
        this.filterResponses = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);
    }

    /**
     * Send a request to the handler registered for its path.
     *
     * @param client the sending session
     * @param request the request
     * @param callback receives the handler's response
     */
    public void sendToPath(
        ClientSession client,
        MessagingSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        final String path = checkMessageHandlerAccess(request.getPath());
        final ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding =
            lookupBinding(client, path);

        if (binding == null) {
            LOG.debug("No message handler found for client {} on path {}", client, path);
            callback.fail(ErrorReason.UNHANDLED_MESSAGE, "No handler was available to process a request");
        }
        else {
            sendToPathLocal(client, request, callback, path, binding);
        }
    }

    /**
     * Send a request to the request stream of a session.
     *
     * @param session the sending session
     * @param request the request, naming the receiving session
     * @param callback receives the receiving session's response
     */
    public void sendToSession(
        ClientSession session,
        MessagingClientSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        final String path = checkSendToSessionAccess(request.getPath());
        final InternalClient recipient = clientSessions.getInternalClient(request.getSessionId());

        if (recipient == null) {
            LOG.debug("Failure to forward message on path '{}' to unknown session '{}'.", path, request.getSessionId());
            callback.fail(ErrorReason.NO_SUCH_SESSION, "No session " + request.getSessionId());
        }
        else {
            sendToLocalClient(session, request, callback, path, recipient);
        }
    }

    /**
     * Send a request to the request streams of the sessions a filter selects.
     * Each response, or failure, goes back to the sender as a
     * {@link FilterResponse} on the conversation of the request.
     *
     * @param session the sending session
     * @param request the request
     * @param callback receives the number of sessions sent to, or the errors
     *        of the filter
     */
    public void sendToFilter(
        InternalClient session,
        MessagingClientFilterSendRequest request,
        CommandService.ServiceCallback<CountOrParserErrors> callback) {

        final String path = checkSendToSessionAccess(request.getPath());

        final Query<SessionProperties> query;
        try {
            query = sessionIndex.parseQueryExcluding(
                request.getFilter(),
                ClientType.OTHER,
                ClientType.MQTT,
                ClientType.REST);
        }
        catch (ParserException ex) {
            callback.respond(new CountOrParserErrors(ex.getErrors()));
            return;
        }

        final Set<ClientSession> matches = sessionIndex.evaluateClientSessions(query);
        callback.respond(new CountOrParserErrors(matches.size()));

        sendRequestToFilterLocal(
            session,
            request,
            path,
            filterResponses.referenceFor(session.getConnectionType().getClientType(), session.getProtocolVersion()),
            matches);
    }

    /**
     * @param path the path of a request
     * @return the path, if the caller may send to message handlers on it
     */
    protected final String checkMessageHandlerAccess(String path) {
        AccessControl.check(SEND_TO_MESSAGE_HANDLER, path);
        return path;
    }

    /**
     * @param path the path of a request
     * @return the path, if the caller may send to sessions on it
     */
    protected final String checkSendToSessionAccess(String path) {
        AccessControl.check(SEND_TO_SESSION, path);
        return path;
    }

    /**
     * @param client the sending session
     * @param path the path of a request
     * @return the binding of the handler registered on this server for the
     *         longest part of the path, or null if there is none
     */
    protected final ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> lookupBinding(
        ClientSession client,
        String path) {

        return handlers.chooseBinding(controlLoadBalancerPool.get(client.getSessionId(), handlers), path);
    }

    /**
     * Forward a request to a handler registered on this server, with the
     * sender's session properties that the handler asked for.
     */
    protected final void sendToPathLocal(
        ClientSession client,
        MessagingSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback,
        String path,
        ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding) {

        @SuppressWarnings("unchecked")
        final Collection<String> propertyKeys = binding.getAttachment() == null ?
            Collections.emptyList() : (Collection<String>) binding.getAttachment();

        // The binding's locator sets the conversation of the handler's registration.
        final MessagingClientForwardSendRequest forward =
            new MessagingClientForwardSendRequest(
                client.getSessionId(),
                path,
                request.getDataType(),
                request.getRequest(),
                client.getSessionProperties().getProperties(propertyKeys),
                null);

        callback.bind(withTimeout(binding.getServiceReference().sendCommand(forward)));
    }

    /**
     * Send a request to the request stream of a session of this server.
     */
    protected final void sendToLocalClient(
        ClientSession session,
        MessagingClientSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback,
        String path,
        InternalClient recipient) {

        callback.bind(send(recipient, request.asMessagingSendRequest()));
    }

    /**
     * Send a request to the request streams of sessions of this server, each
     * response or failure going back to the sender.
     */
    protected final void sendRequestToFilterLocal(
        Sender session,
        MessagingClientFilterSendRequest request,
        String path,
        OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference,
        Set<ClientSession> matches) {

        final MessagingSendRequest sendRequest =
            new MessagingSendRequest(path, request.getDataType(), request.getRequest());

        for (ClientSession match : matches) {
            send(match, sendRequest).whenComplete((response, ex) -> {
                if (ex == null) {
                    serviceReference.sendOneWay(
                        session,
                        new FilterResponse(request.getConversationId(), match.getSessionId(), response));
                }
                else {
                    final Throwable cause = ex instanceof CompletionException && ex.getCause() != null ?
                        ex.getCause() : ex;
                    serviceReference.sendOneWay(
                        session,
                        new FilterResponse(
                            request.getConversationId(),
                            match.getSessionId(),
                            ErrorReasonException.localExceptionToErrorReason(cause)));
                }
            });
        }
    }

    /**
     * Send a request to the request stream of a session of this server.
     */
    protected final CompletableFuture<MessagingResponse> send(ClientSession recipient, MessagingSendRequest request) {
        return withTimeout(
            recipient
                .getServiceWiring()
                .getServiceLocator()
                .obtainService(CommonServices.MESSAGING_SEND)
                .sendCommand(request));
    }

    /**
     * @return the result, cancelled if it is not complete in time
     */
    protected final <R> CompletableFuture<R> withTimeout(CompletableFuture<R> result) {
        final Cancellable timeout = supervisor.scheduleTimeout(
            now -> result.cancel(true),
            TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
            TimeUnit.MILLISECONDS);
        result.whenComplete((r, e) -> timeout.cancel());
        return result;
    }
}
