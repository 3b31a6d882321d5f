package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * A client side authenticator which can be used for control authentication by name.
 *
 */
public interface ClientAuthenticator
        extends Authenticator {

    /**
     * Get the name of the handler. This is the name usually found in the <i>handler-name</i> configuration element for
     * this handler.
     * 
     * @return the name of the handler.
     */
    String getHandlerName();

    /**
     * Authenticate the principal and credential provided locally by the server.
     * 
     * @param principal The principal provided by the client for the request.
     * @param credentials The credentials provided by the client for the request.
     * @param sessionProperties The session properties associated with the client.
     * @param clientProposedProperties The properties proposed by the client
     * @param callback The callback object to inform of the authentication result.
     */
    void authenticateLocal(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> clientProposedProperties,
            ClientCallback callback);

    /**
     * Callback object used to do the authentication.
     */
    interface ClientCallback
        extends Callback {

        /**
         * Indicate that the authentication has failed - usually connection problems.
         * <p>
         * In this case the callers may choose to fail over to an alternative authentication method.
         */
        void fail();
    }
}
