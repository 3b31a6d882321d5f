package com.dortaria.diffusion.messaging;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.timeout.Cancellable;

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
            public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
                return (request, callback) -> Cancellable.NONE;
            }
        };
        final InternalClient receiver = stub(InternalClient.class,
            Map.of("getServiceWiring", stub(ServiceWiring.class, Map.of("getServiceLocator", silent))));
        // Its time is up at once
        final MessagingServicesImpl messaging = new MessagingServicesImpl(null, stub(ControlRegistry.class, Map.of()),
            stub(ClientSessions.class, Map.of("getInternalClient", receiver)),
            (task, timeout, unit) -> {
                task.onTimeout(timeout);
                return Cancellable.NONE;
            },
            null, stub(OneWayServiceLocator.class, Map.of()));

        final CompletableFuture<MessagingResponse> sent = new CompletableFuture<>();
        messaging.sendToSession(null, new MessagingClientSendRequest(new SessionIdImpl(1, 1), "p", null, null),
            ServiceImplementations.completing(sent));
        assertEquals(ErrorReason.REQUEST_TIME_OUT, ((ErrorReasonException) assertThrows(ExecutionException.class,
            () -> sent.get(10, TimeUnit.SECONDS)).getCause()).getErrorReason());
    }
}
