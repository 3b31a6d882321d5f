/*
 * Tests MessagingServicesImpl and ControlRegistrationService by the error each one reports, using
 * stubbed sessions whose service locators either never answer or fail at once with
 * SessionClosedException. Each test turns a service callback into a CompletableFuture through
 * ServiceImplementations.completing. It then reads the ErrorReason from the ErrorReasonException
 * that is the cause of the ExecutionException. The root-handler test depends on its order of
 * steps: register the handler, wait for registration, add and close its session, and only then
 * send.
 */
package com.dortaria.diffusion.messaging;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.server.control.services.ControlRegistrationService;
import com.dortaria.diffusion.server.control.services.MessageReceiverParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.time.SystemTimeSource;
import com.dortaria.diffusion.timeout.Cancellable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The server side of messaging.
 */
class MessagingServicesImplTest {

    /**
     * A request sent on to a session's request stream that the session does not answer in time
     * fails as timed out.
     */
    @Test
    void aRequestThatTheReceivingSessionDoesNotAnswerInTimeFailsAsTimedOut() throws Exception {
        // The receiving session never answers
        final ServiceLocator silent = new ServiceLocator() {
            // For any service definition this returns a reference that ignores both request and
            // callback, so no answer ever arrives and only a timeout can end the request.
            public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
                return (request, callback) -> Cancellable.NONE;
            }
        };
        // The receiver is a stub whose wiring hands out the silent locator, and the ClientSessions
        // stub returns it from getInternalClient.
        final InternalClient receiver = stub(InternalClient.class,
            Map.of("getServiceWiring", stub(ServiceWiring.class, Map.of("getServiceLocator", silent))));
        // Its time is up at once
        final MessagingServicesImpl messaging = new MessagingServicesImpl(null, stub(ControlRegistry.class, Map.of()),
            stub(ClientSessions.class, Map.of("getInternalClient", receiver)),
            (task, timeout, unit) -> {
                // The scheduler fires the timeout task as soon as it is scheduled, passing the
                // timeout it was given, rather than after a delay.
                task.onTimeout(timeout);
                // Nothing is left pending, so there is nothing to cancel.
                return Cancellable.NONE;
            },
            null, stub(OneWayServiceLocator.class, Map.of()));

        final CompletableFuture<MessagingResponse> sent = new CompletableFuture<>();
        // The request goes to session (1, 1) with path "p"; the first argument is null here.
        messaging.sendToSession(null, new MessagingClientSendRequest(new SessionIdImpl(1, 1), "p", null, null),
            ServiceImplementations.completing(sent));
        // The 10-second get only bounds the wait. If the cause is not an ErrorReasonException, the
        // cast throws and the test fails.
        assertEquals(ErrorReason.REQUEST_TIME_OUT, ((ErrorReasonException) assertThrows(ExecutionException.class,
            () -> sent.get(10, TimeUnit.SECONDS)).getCause()).getErrorReason());
    }

    /**
     * A request handler registered for the root path takes no more requests once its session has
     * closed: a request to a path without another handler is unhandled.
     */
    @Test
    void aRootPathHandlerWhoseSessionHasClosedIsSentNoMoreRequests() throws Exception {
        // A real registry and real sessions are used here, so the session closure and the handler
        // registration meet in working code rather than in stubs.
        final ControlRegistryImpl registry = new ControlRegistryImpl(new SystemTimeSource());
        final ClientSessionsImpl sessions = new ClientSessionsImpl();
        // The same SessionsToControlPoints is given to the registration service, linking the
        // handler's control point to the sessions that are closed later.
        final SessionsToControlPoints sessionsToControlPoints = new SessionsToControlPoints(sessions);
        // This scheduler never fires a timeout, so the only failure the sender can see comes from
        // routing or from the handler.
        final MessagingServicesImpl messaging = new MessagingServicesImpl(
            new StickyLoadBalancerPool<>(new RoundRobinLoadBalancer<>(), new SystemTimeSource()), registry, sessions,
            (task, timeout, unit) -> Cancellable.NONE, null, stub(OneWayServiceLocator.class, Map.of()));

        // The handler's session, which is closed by the time a request reaches it
        final ServiceLocator closed = new ServiceLocator() {
            public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
                return (request, callback) -> {
                    // The failure is reported synchronously for every request, as a closed session
                    // would report it.
                    callback.onFailure(new SessionClosedException());
                    return Cancellable.NONE;
                };
            }
        };
        // The handler's session id is (1, 1), which differs from the sender's (1, 2).
        final InternalClient handler = stub(InternalClient.class, Map.of("getSessionId", new SessionIdImpl(1, 1),
            "getServiceWiring", stub(ServiceWiring.class, Map.of("getServiceLocator", closed))));
        final CompletableFuture<Void> registered = new CompletableFuture<>();
        // Registers a MESSAGING_RECEIVER_CLIENT handler in the default group for the path "", with
        // an empty list as the last parameter and conversation 1.
        new ControlRegistrationService(new StandardServices(), registry, null, sessionsToControlPoints,
            new MessageReceiverParametersToControlPoint(), stub(ClusterHandlerRoutingRegistry.class, Map.of()))
            .onRequest(handler, new MessageReceiverControlRegistrationRequest(
                new MessageReceiverControlRegistrationParameters(
                    CommonServices.MESSAGING_RECEIVER_CLIENT, ControlGroup.DEFAULT, "", List.of()),
                new ConversationId(1)), ServiceImplementations.completing(registered));
        // Registration must complete before the session is added and closed, or the close could
        // come before any handler exists.
        registered.get(10, TimeUnit.SECONDS);
        // The session is added first so that the close notification concerns a session the
        // sessions know.
        sessions.put(handler);
        sessions.notifyClosed(handler, ClientControl.CloseReason.CLOSED_BY_CLIENT);

        final CompletableFuture<MessagingResponse> sent = new CompletableFuture<>();
        // The sender stub has no session properties, and the path "x" has no handler other than
        // the root one.
        messaging.sendToPath(stub(ClientSession.class, Map.of("getSessionId", new SessionIdImpl(1, 2),
            "getSessionProperties", stub(SessionProperties.class, Map.of("getProperties", Map.of())))),
            new MessagingSendRequest("x", null, null), ServiceImplementations.completing(sent));
        // UNHANDLED_MESSAGE rather than a session-closed failure shows the closed handler was not
        // chosen.
        assertEquals(ErrorReason.UNHANDLED_MESSAGE, ((ErrorReasonException) assertThrows(ExecutionException.class,
            () -> sent.get(10, TimeUnit.SECONDS)).getCause()).getErrorReason());
    }

    /**
     * A message-receiver registration for the path "d//e", which has an empty level between its
     * slashes, must fail with INVALID_PATH.
     */
    @Test
    void aHandlerForAnInvalidPathIsRefusedAsAnInvalidPath() throws Exception {
        final ControlRegistryImpl registry = new ControlRegistryImpl(new SystemTimeSource());
        // As the messaging services make them
        registry.ensureTopicControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);
        final CompletableFuture<Void> registered = new CompletableFuture<>();
        // The registering session's wiring stub is given no answers.
        new ControlRegistrationService(new StandardServices(), registry, null,
            new SessionsToControlPoints(new ClientSessionsImpl()), new MessageReceiverParametersToControlPoint(),
            stub(ClusterHandlerRoutingRegistry.class, Map.of()))
            .onRequest(stub(InternalClient.class, Map.of("getSessionId", new SessionIdImpl(1, 1),
                "getServiceWiring", stub(ServiceWiring.class, Map.of()))),
                new MessageReceiverControlRegistrationRequest(new MessageReceiverControlRegistrationParameters(
                    CommonServices.MESSAGING_RECEIVER_CLIENT, ControlGroup.DEFAULT, "d//e", List.of()),
                new ConversationId(1)), ServiceImplementations.completing(registered));

        // The failure arrives through the registration future, not as a thrown exception from
        // onRequest.
        assertEquals(ErrorReason.INVALID_PATH, ((ErrorReasonException) assertThrows(ExecutionException.class,
            () -> registered.get(10, TimeUnit.SECONDS)).getCause()).getErrorReason());
    }
}
