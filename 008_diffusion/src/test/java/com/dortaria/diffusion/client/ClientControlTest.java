/*
 * Checks that when the server side refuses a session-properties request with ACCESS_DENIED,
 * ClientControlImpl passes that reason to the caller's onError callback. Stubs stand in for the
 * service reference and the session, and the refusal happens inside the stubbed sendCommand call.
 */
package com.dortaria.diffusion.client;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.impl.ClientControlImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Client control of the session client: the server's answer to a request reaches the caller's
 * callback.
 */
class ClientControlTest {

    @Test
    void aRefusedSessionPropertiesRequestIsReportedAsAccessDenied() throws Exception {
        // The server refuses every request, as it does a session without VIEW_SESSION
        final ServiceReference<?, ?> refusing = stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> {
            ((ReferenceCallback<?>) args[1]).onFailure(new ErrorReasonException(ErrorReason.ACCESS_DENIED));
            return null;
        }));
        // The session's service locator returns the refusing reference for every obtainService
        // call, whatever service is asked for.
        final InternalSession session = stub(InternalSession.class, Map.of(
            "getServiceLocator", stub(ServiceLocator.class, Map.of("obtainService", refusing))));
        final ClientControl control = new ClientControlImpl(null, session, null, null);
        // Every callback completes this future, but only onError supplies a non-null reason, so a
        // reply, unknown-session or discard outcome fails the equality check.
        final CompletableFuture<ErrorReason> error = new CompletableFuture<>();

        control.getSessionProperties(control.sessionIdFromString("0bbfd16a08bbcbeb-0000000000000001"), List.of("*F"),
            new ClientControl.SessionPropertiesCallback() {
                public void onReply(SessionId sessionId, Map<String, String> properties) { error.complete(null); }
                public void onUnknownSession(SessionId sessionId) { error.complete(null); }
                public void onError(ErrorReason reason) { error.complete(reason); }
                public void onDiscard() { error.complete(null); }
            });

        // The bounded wait turns a callback that never fires into a TimeoutException instead of a
        // hung test.
        assertEquals(ErrorReason.ACCESS_DENIED, error.get(10, TimeUnit.SECONDS));
    }
}
