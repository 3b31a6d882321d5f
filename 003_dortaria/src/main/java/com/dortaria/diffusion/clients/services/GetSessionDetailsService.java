package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.control.client.GetSessionDetailsRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsImpl;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to return details about a client session.
 *
 */
@Immutable
public final class GetSessionDetailsService
        implements
            CommandService<GetSessionDetailsRequest, SessionDetails, ClientSession> {

    private static final Logger LOG =
            LoggerFactory.getLogger(GetSessionDetailsService.class);

    private final ClientSessions clientSessions;


    /**
     * Constructor.
     * @param clientSessions to resolve SessionId
     */
    public GetSessionDetailsService(
            final ClientSessions clientSessions) {

        this.clientSessions = clientSessions;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Methods on a ClientSession should not block in any manner as these
     * will be executed on a client thread - blocking a client thread has a
     * significant performance impact, and is strongly discouraged.
     */
    @Override
    public void onRequest(
            final ClientSession controlClient,
            final GetSessionDetailsRequest command,
            final ServiceCallback<SessionDetails> callback) {
        // Resolve Session ID to client
        final SessionId sessionId = command.getSessionId();
        // The lookup yields null for a session that is not present.
        final InternalClient client = clientSessions.getClient(sessionId);

        if (client != null) {
            LOG.trace("{} - {}", controlClient, sessionId);

            // Only the detail types listed in the request are passed on when building the details.
            callback.respond(
                    SessionDetailsImpl.createSessionDetails(
                            client,
                            command.getTypes()));
        } else {
            LOG.debug("{} - {} : No Session", controlClient, sessionId);

            // A missing session is answered with the NONE value instead of a failure. Callers must
            // check for NONE rather than expect an error.
            callback.respond(SessionDetailsImpl.NONE);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
