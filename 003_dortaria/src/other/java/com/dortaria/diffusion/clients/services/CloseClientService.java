package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to close a client.
 *
 */
@Immutable
public final class CloseClientService
        implements CommandService<CloseClientRequest, Void, ClientSession> {

    private static final Logger LOG =
            LoggerFactory.getLogger(CloseClientService.class);

    private final ClientSessions clientSessions;


    /**
     * Constructor.
     * @param clientSessions to resolve SessionId
     */
    public CloseClientService(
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
            final CloseClientRequest command,
            final ServiceCallback<Void> callback) {
        // Resolve Session ID to client
        final SessionId sessionId = command.getSessionId();
        final InternalClient client = clientSessions.getClient(sessionId);

        // An unknown session id is not treated as an error. It is logged at info level and the
        // request still succeeds.
        if (client != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("CLIENTS_CLOSE_CLIENT_SERVICE"),
                        controlClient,
                        sessionId,
                        command.getReason());
            }
            // The reason carried in the request is only logged. The client is always closed with
            // CLOSED_BY_PUBLISHER.
            client.close(ClientCloseReason.CLOSED_BY_PUBLISHER, null);
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("CLIENTS_CLOSE_CLIENT_SERVICE_UNKNOWN"),
                        controlClient,
                        sessionId,
                        command.getReason());
            }
        }

        // Replies on both paths, so the reply alone does not show whether a client was found and
        // closed.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
