/*
 * Checks that a primary initiator restored through load is told when its secondary's session
 * closes. Every collaborator is a stub. The link factory returns links that record sessionClosed
 * calls, and ClientSessions captures the close listeners the manager registers. The test fires
 * every captured listener with a stub session and expects exactly one link to have received
 * exactly that session.
 */
package com.dortaria.diffusion.servers;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

/**
 * A primary initiator restored when the server starts hears that its secondary's session
 * closed, as one created by a session does.
 */
class RemoteServerPrimaryLinkManagerTest {

    @Test
    @SuppressWarnings("unchecked")
    void aLoadedPrimaryInitiatorHearsThatItsSecondarysSessionClosed() {
        final List<InternalClient> closed = new ArrayList<>();
        final List<BiConsumer<InternalClient, ClientControl.CloseReason>> listeners = new ArrayList<>();
        // The factory stub answers every create call with a new link stub. That link records the
        // first argument of each sessionClosed call.
        final RemoteServerPrimaryLinkManagerImpl manager = new RemoteServerPrimaryLinkManagerImpl(
            stub(RemoteServerPrimaryLinkFactory.class, Map.of("create", (Answer) args ->
                stub(RemoteServerPrimaryLink.class, Map.of(
                    "sessionClosed", (Answer) closedArgs -> closed.add((InternalClient) closedArgs[0]))))),
            stub(ClientSessions.class, Map.of(
                "addCloseListener", (Answer) args -> listeners.add((BiConsumer<InternalClient, ClientControl.CloseReason>) args[0]))),
            stub(ScheduledExecutorService.class, Map.of()));

        // The primary initiators the server restores from its store when it starts
        manager.load(List.of(Diffusion.newRemoteServerBuilder(RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder.class)
            .build("fromP", List.of("ws://localhost:9602"), "Client Connector")));
        // An empty stub whose only role is to be passed on; assertSame checks that it is that
        // object.
        final InternalClient secondary = stub(InternalClient.class, Map.of());
        // Calls every registered listener, as a closing session would, with CONNECTION_LOST as the
        // reason.
        listeners.forEach(listener -> listener.accept(secondary, ClientControl.CloseReason.CONNECTION_LOST));

        // One call means the loaded link was reached once and not once per listener.
        assertEquals(1, closed.size());
        assertSame(secondary, closed.get(0));
    }
}
