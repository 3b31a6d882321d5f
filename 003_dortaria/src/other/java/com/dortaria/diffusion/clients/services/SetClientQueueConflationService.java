package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to set a client to be conflated or unconflated.
 *
 */
@Immutable
public final class SetClientQueueConflationService
        implements CommandService<SetClientQueueConflationRequest, Void, ClientSession> {

    private static final Logger LOG =
            LoggerFactory.getLogger(SetClientQueueConflationService.class);

    private final ClientSessions clientSessions;


    /**
     * Constructor.
     * @param clientSessions to resolve SessionId
     */
    public SetClientQueueConflationService(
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
            final SetClientQueueConflationRequest command,
            final ServiceCallback<Void> callback) {
        // Resolve Session ID to client
        final SessionId sessionId = command.getSessionId();
        final InternalClient client = clientSessions.getClient(sessionId);
        // Read before the branch so the same value is logged on both paths.
        final boolean conflates = command.getConflate();

        // An unknown session is only logged at info level; the request still succeeds with no
        // error.
        if (client != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("CLIENTS_SET_CLIENT_CONFLATION_SERVICE"),
                        controlClient,
                        sessionId,
                        conflates);
            }
            // The same flag turns conflation on or off; there is no separate request to disable
            // it.
            client.setConflation(conflates);
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("CLIENTS_SET_CLIENT_CONFLATION_SERVICE_UNKNOWN"),
                        controlClient,
                        sessionId,
                        conflates);
            }
        }

        // Replies on both paths, so the reply alone does not show whether the client existed.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
