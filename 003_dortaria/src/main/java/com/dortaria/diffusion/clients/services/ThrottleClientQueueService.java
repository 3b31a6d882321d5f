/*
 * Applies or removes a throttler on another client's queue, named by session ID in the request.
 * The client is looked up in ClientSessions. If it is found, the requested throttler type picks
 * the matching ClientThrottlerType, which is applied with the request's limit. Any type without
 * its own case removes the throttler. An unknown session is only logged, and in every case the
 * request is answered with null.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to throttle, or unthrottle, a client.
 *
 */
@Immutable
public final class ThrottleClientQueueService
        implements CommandService<ThrottleClientQueueRequest, Void, ClientSession> {

    private static final Logger LOG =
            LoggerFactory.getLogger(ThrottleClientQueueService.class);

    /**
     * Used only to resolve the target session ID; the service keeps no other state.
     */
    private final ClientSessions clientSessions;


    /**
     * Constructor.
     * @param clientSessions to resolve SessionId
     */
    public ThrottleClientQueueService(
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
            final ThrottleClientQueueRequest command,
            final ServiceCallback<Void> callback) {
        // Resolve Session ID to client
        final SessionId sessionId = command.getSessionId();
        // A null client means the session ID is not connected to this server; the request then has
        // no effect on any queue.
        final InternalClient client = clientSessions.getClient(sessionId);

        // The info log for a known client records the control client, target session, type and
        // limit before the change is made.
        if (client != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("CLIENTS_THROTTLE_CLIENT_SERVICE"),
                        controlClient,
                        sessionId,
                        command.getThrottlerType(),
                        command.getThrottlingLimit());
            }

            // The limit is read once and passed unchanged to whichever throttler is picked; this
            // code does not check its range.
            final int throttlingLimit = command.getThrottlingLimit();
            // Each case translates the request's type into the ClientThrottlerType constant of the
            // same name. For example, a BYTES_PER_SECOND request with limit 1000 calls
            // throttle(BYTES_PER_SECOND, 1000).
            switch (command.getThrottlerType()) {
            case BUFFER_INTERVAL:
                client.throttle(
                        ClientThrottlerType.BUFFER_INTERVAL,
                        throttlingLimit);
                break;
            case BYTES_PER_SECOND:
                client.throttle(
                        ClientThrottlerType.BYTES_PER_SECOND,
                        throttlingLimit);
                break;
            case MESSAGES_PER_SECOND:
                client.throttle(
                        ClientThrottlerType.MESSAGES_PER_SECOND,
                        throttlingLimit);
                break;
            case MESSAGE_INTERVAL:
                client.throttle(
                        ClientThrottlerType.MESSAGE_INTERVAL,
                        throttlingLimit);
                break;
            // Any type not listed above, including any constant added later, removes the current
            // throttler instead of setting one.
            default:
                client.removeThrottler();
                break;
            }
        } else {
            // An unknown session is logged with the same arguments as a known one, using the
            // separate unknown-client message.
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("CLIENTS_THROTTLE_CLIENT_SERVICE_UNKNOWN"),
                        controlClient,
                        sessionId,
                        command.getThrottlerType(),
                        command.getThrottlingLimit());
            }
        }

        // Success is reported whether the session was found or not, so the caller cannot tell an
        // unknown session from a throttled one.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
