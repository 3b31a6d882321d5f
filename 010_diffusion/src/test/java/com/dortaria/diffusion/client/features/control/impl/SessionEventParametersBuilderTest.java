/*
 * Drives a client control's addSessionEventListener call against stubbed session services and
 * checks the registration request it sends. The stubbed server reference records every command
 * passed to sendCommand, and the stubbed service locator hands that reference out. The real
 * SessionEventRegistrationImpl sits between the client control and the server, so the assertions
 * read what reached the command level rather than the builder's output directly.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.SessionEventRegistrationImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.conversation.ConversationSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class SessionEventParametersBuilderTest {

    @Test
    void theFilterAndPropertiesBuiltReachTheServerWithTheListener() {
        final List<Object> sent = new ArrayList<>();
        // Each sendCommand call records its first argument and returns a future that is never
        // completed, so the registration stays pending and only the sent request is examined.
        final ServiceReference<?, ?> server = stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> {
            sent.add(args[0]);
            return new CompletableFuture<>();
        }));
        final InternalSession session = stub(InternalSession.class, Map.of(
            "getServiceLocator", stub(ServiceLocator.class, Map.of("obtainService", server)),
            "getConversations", stub(ConversationSet.class, Map.of())));

        new ClientControlImpl(
            stub(Session.class, Map.of()),
            session,
            stub(QueueEventHandlerRegistration.class, Map.of()),
            new SessionEventRegistrationImpl(session, stub(MutableServiceRegistry.class, Map.of()))).addSessionEventListener(
            stub(ClientControl.SessionEventStream.class, Map.of()),
            Diffusion.newSessionEventParametersBuilder().filter("$Principal is ''").properties("$ClientIP").build());

        // The first recorded command must be the registration request; a command of any other type
        // fails here with a ClassCastException.
        final SessionEventListenerRegistrationRequest request = (SessionEventListenerRegistrationRequest) sent.get(0);
        assertEquals("$Principal is ''", request.getSessionFilter());
        assertEquals(Set.of("$ClientIP"), request.getRequestedProperties());
        // No session start time was set on the builder, so the request carries zero.
        assertEquals(0, request.getSessionStartTime());
    }
}
