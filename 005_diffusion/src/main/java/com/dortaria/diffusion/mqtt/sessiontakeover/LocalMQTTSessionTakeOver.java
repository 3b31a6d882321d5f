/*
 * Takes over local MQTT sessions that share a client id with a newly established session. Matching
 * sessions are found in the session index. Each one is closed if its principal is the same;
 * otherwise it is reported to onTakeOverNotPermitted and left open.
 */
package com.dortaria.diffusion.mqtt.sessiontakeover;

import static com.googlecode.cqengine.query.QueryFactory.and;
import static com.googlecode.cqengine.query.QueryFactory.equal;
import static com.googlecode.cqengine.query.QueryFactory.not;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.SingleValuePropertyAttribute;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Locate, terminate, and notify local MQTT sessions on a new session establishment
 *
 */
@Immutable
public final class LocalMQTTSessionTakeOver implements MQTTSessionTakeOver {

    private static final Logger LOG = I18nLogger.getLogger(LocalMQTTSessionTakeOver.class);

    /**
     * Index attributes matched against the client id and against the string form of the session
     * id.
     */
    private static final SingleValuePropertyAttribute CLIENT_ID_ATTRIBUTE =
        new SingleValuePropertyAttribute("$MQTTClientId");
    private static final SingleValuePropertyAttribute SESSION_ID_ATTRIBUTE =
        new SingleValuePropertyAttribute("$SessionId");

    private final SessionIndex sessionIndex;

    /**
     * Construct
     *
     * @param sessionIndex index to locate sessions to terminate.
     *
     */
    public LocalMQTTSessionTakeOver(SessionIndex sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    @Override
    public void onNewMQTTSession(
            InternalSessionId sessionId, String clientId, String principal,
            Consumer<InternalSessionId> onTakeOverNotPermitted) {

        // Same client id but a different session id, compared as strings, so the new session is
        // never closed because it has just arrived.
        final Query<SessionProperties> query = and(
            equal(CLIENT_ID_ATTRIBUTE, clientId),
            not(equal(SESSION_ID_ATTRIBUTE, sessionId.toString()))
        );

        sessionIndex.evaluateClientSessionsToStream(query)
            .forEach(session -> {
                final InternalSessionId otherSessionId = session.getSessionId();
                final String otherPrincipal = session.getPrincipal();

                // principal must not be null here; an existing session whose principal is null
                // never matches, so it is reported rather than closed.
                if (principal.equals(otherPrincipal)) {
                    LOG.info("MQTT_SESSION_TAKEN_OVER", otherSessionId, sessionId, clientId);
                    // Only a session with an identical principal is closed; the reason given is
                    // SESSION_TAKEN_OVER.
                    session.close(ClientControl.CloseReason.SESSION_TAKEN_OVER, null);
                } else {
                    onTakeOverNotPermitted.accept(otherSessionId);
                }
            });
    }
}
