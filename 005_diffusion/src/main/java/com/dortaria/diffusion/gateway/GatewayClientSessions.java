package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * The Gateway client-session details performs 2 main functions.
 * 1. It checks authorisations for client-id registrations.
 * 2. It provides connection details back to the requester of internal records in the Gateway.
 */
public interface GatewayClientSessions {

    /**
     * Responsible for validating a client's Gateway connection for an control action (register or save configuration),
     * against the configuration mode and the current root RX JSON hash (if applicable).
     * This is an authorisation of the requested action. So a session is more than likely valid if it is the active
     * session, or if it validates against the configuration parameters.
     * Note: Calling validate with the active-session parameters will always return VALID.
     *
     * @param sessionId the client session id
     * @param clientKey the client gateway id
     * @param configurationMode the configuration mode of the Gateway
     * @param hash the configuration of the Gateway (might be null for no remote config)
     *
     * @return the validation stance
     */
    GatewayValidationResponse validateClient(
        SessionId sessionId,
        GatewayClientKey clientKey,
        ConfigurationMode configurationMode,
        byte[] hash);

    /**
     * Is a client registered?
     *
     * @param clientKey the client key.
     * @return TRUE if registered, else FALSE.
     */
    boolean hasRegisteredClient(GatewayClientKey clientKey);

    /**
     * Registers a client against the id.
     *
     * @param clientKey the client gateway id
     * @param sessionId the client session id
     */
    void registerClient(GatewayClientKey clientKey, InternalSessionId sessionId);

    /**
     * A client with a session has closed, so update details.
     *
     * @param client the client.
     */
    void clientClosed(InternalClient client);

    /**
     * What are the client details active for the client key.
     *
     * @param clientKey the client key.
     * @return the details or null if no session has registered or validated with the client key.
     */
    GatewayClientDetails getClientDetails(GatewayClientKey clientKey);
}
