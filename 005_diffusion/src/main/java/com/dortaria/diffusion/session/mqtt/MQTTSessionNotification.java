package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A notification of a newly connected MQTT session.
 *
 */
@Immutable
public final class MQTTSessionNotification {
    private final InternalSessionId sessionId;
    private final String clientId;
    private final String principal;

    /**
     * Constructor.
     *
     * @param sessionId The new session
     * @param clientId The MQTT client ID claimed
     * @param principal The authenticated principal from the {@code CONNECT} packet
     */
    public MQTTSessionNotification(InternalSessionId sessionId, String clientId, String principal) {
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.principal = principal;
    }

    /**
     * @return The new session
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return The MQTT client ID claimed
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @return The authenticated principal from the {@code CONNECT} packet
     */
    public String getPrincipal() {
        return principal;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields that equals compares, with multiplier 31, so equal
        // notifications hash alike. All three fields must be non-null here and in equals.
        int result = sessionId.hashCode();
        result = 31 * result + clientId.hashCode();
        result = 31 * result + principal.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MQTTSessionNotification)) {
            return false;
        }

        MQTTSessionNotification other = (MQTTSessionNotification) o;
        // Two notifications are equal only when the session, client ID and principal all match.
        return sessionId.equals(other.sessionId)
            && clientId.equals(other.clientId)
            && principal.equals(other.principal);
    }

    @Override
    public String toString() {
        // Renders as "MQTTSessionNotification(session, clientId, principal)".
        return getClass().getSimpleName() + "(" + sessionId + ", " + clientId + ", " + principal + ")";
    }
}
