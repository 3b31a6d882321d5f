package com.dortaria.diffusion.gateway;

import static com.dortaria.diffusion.gateway.Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION;
import static com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse.VALIDATION_FAILED;
import static com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse.VALID_ACTIVE;
import static com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse.VALID_PASSIVE;
import static com.dortaria.diffusion.gateway.GatewayClientHashComparator.isEqual;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * The class holding validated and registered Gateway session details against a client-id sent by the Gateway. This is
 * for holding client details in memory.
 * Sequence goes as follows: client-id registration with no sessions -> validation -> registration -> validation -> ...
 * -> validation (Note: This assumes that the Gateway service will validate before [re]registering.)
 */
@NotThreadSafe
public final class GatewayClientDetails {

    private static final Logger LOG = I18nLogger.getLogger(GatewayClientDetails.class);
    private final Map<SessionId, ValidatedClientDetails> theValidatedClients = new HashMap<>();
    private SessionId theActiveSessionId;
    private ConfigurationMode theConfigurationMode;
    private byte[] theHash;

    /**
     * Constructor.
     */
    public GatewayClientDetails() {

        theActiveSessionId = null;
        theConfigurationMode = null;
        theHash = null;
    }

    /**
     * Validates a proposed client session check against the configuration mode and Gateway configuration hash.
     * Clients that do not pass validation or that receive the same configuration hash for different sessions treated as
     * a passive session (this is to cater for clients exposing the same client-id, e.g. a cluster of Gateways that in
     * reality represent the same configuration).
     *
     * @param sessionId the client session id
     * @param configurationMode the configuration mode of the Gateway
     * @param hash the configuration hash of the Gateway (might be null for no remote config)
     *
     * @return the validation stance
     */
    public GatewayValidationResponse validate(
        SessionId sessionId,
        ConfigurationMode configurationMode,
        byte[] hash) {
        // No active session yet, so record this session's details for a later registration.
        if (theActiveSessionId == null) {
            theValidatedClients.put(sessionId, new ValidatedClientDetails(configurationMode, hash));
            return VALID_PASSIVE;
        }
        // Check against the active session's configuration and hash
        if (theConfigurationMode == configurationMode &&
            isEqual(theHash, hash)) {
            // Return VALID(Active) if this session is the active one that was previously validated.
            if (theActiveSessionId.equals(sessionId)) {
                return VALID_ACTIVE;
            }
            // Add the new passive session, and return valid.
            theValidatedClients.put(sessionId, new ValidatedClientDetails(configurationMode, hash));
            return VALID_PASSIVE;
        }
        // This is a different configuration to the last active client, so if the active session id
        // is the same then it is invalid.
        if (!theActiveSessionId.equals(sessionId)) {
            // Otherwise add the session to the validated client sessions.
            theValidatedClients.put(sessionId, new ValidatedClientDetails(configurationMode, hash));
        }
        return VALIDATION_FAILED;
    }

    /**
     * Registers a new session against a clientId and we must have validated before hand (create if not known).
     *
     * @param sessionId the session to register as the active client session.
     */
    public void register(SessionId sessionId) {
        if (theActiveSessionId != null) {
            throw new GatewayClientDetailsException(DUPLICATE_CLIENT_REGISTRATION.getMessage());
        }
        theActiveSessionId = sessionId;
        final ValidatedClientDetails validatedClientDetails = theValidatedClients.get(sessionId);
        if (validatedClientDetails == null) {
            LOG.warn("GATEWAY_CLIENT_VALIDATION_FAILURE");
        }
        else {
            theConfigurationMode = validatedClientDetails.theConfigurationMode;
            theHash = validatedClientDetails.theHash;
        }
        theValidatedClients.remove(sessionId);
    }

    /**
     * Removes a validated or active session.
     *
     * @param sessionId the session to remove.
     * @return TRUE if there is no active session and no more validated sessions and therefore there is nothing to keep
     *         track of.
     */
    public boolean removeSession(SessionId sessionId) {
        if (sessionId.equals(theActiveSessionId)) {
            theActiveSessionId = null;
            return theValidatedClients.isEmpty();
        }
        theValidatedClients.remove(sessionId);
        return theValidatedClients.isEmpty() && theActiveSessionId == null;
    }

    /**
     * Is the details object currently registered.
     *
     * @return TRUE if registered, else FALSE
     */
    public boolean isRegistered() {
        return theActiveSessionId != null;
    }

    /**
     * Obtain a list of the registered and validated sessions.
     *
     * @return a set of sessions ids.
     */
    public Set<SessionId> getSessions() {
        final Set<SessionId> sessions = new HashSet<>();
        if (theActiveSessionId != null) {
            sessions.add(theActiveSessionId);
        }
        sessions.addAll(theValidatedClients.keySet());
        return sessions;
    }

    /* Getters for testability */
    SessionId getActiveSessionId() {
        return theActiveSessionId;
    }

    ConfigurationMode getConfigurationMode() {
        return theConfigurationMode;
    }

    byte[] getHash() {
        return theHash;
    }

    Set<SessionId> getPassiveSessionIds() {
        return new HashSet<>(theValidatedClients.keySet());
    }

    @Override
    public String toString() {
        return "GatewayClientDetails{" +
            "theActiveSessionId=" + theActiveSessionId +
            ", theConfigurationMode=" + theConfigurationMode +
            ", theValidatedClients=" + theValidatedClients +
            '}';
    }

    private static final class ValidatedClientDetails {
        private final ConfigurationMode theConfigurationMode;
        private final byte[] theHash;

        private ValidatedClientDetails(ConfigurationMode configurationMode, byte[] hash) {
            theConfigurationMode = configurationMode;
            theHash = hash;
        }

        @Override
        public String toString() {
            return "ValidatedClientDetail{" +
                "theConfigurationMode=" + theConfigurationMode +
                "}";
        }
    }

    /**
     * Thrown when a client registration is not allowed.
     *
     */
    static final class GatewayClientDetailsException extends RuntimeException {

        private static final long serialVersionUID = 2598164762640479988L;

        GatewayClientDetailsException(String errorCodeMessage) {

            super(errorCodeMessage);
        }
    }
}
