package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;

/**
 * A handler for authenticating clients.
 *
 * <p>This is deprecated.
 */
@Deprecated
public interface AuthenticationHandler {

    /**
     * A callback used to provide the result of the authentication.
     */
    interface Callback {

        /**
         * Indicate that the authentication should succeed.
         */
        void allow();

        /**
         * Indicate that the authentication should succeed, along with some
         * {@link AuthenticationResult details} to update the principal with.
         *
         * @param authenticationResult a result to update the principal with
         */
        void allow(AuthenticationResult authenticationResult);

        /**
         * Indicate that the authentication should fail.
         */
        void deny();

        /**
         * Indicate that this handler should abstain from making a decision,
         * deferring to the next handler.
         */
        void abstain();
    }

    /**
     * Authenticate a client.
     *
     * @param principal the principal that the client is claiming
     * @param credentials the credentials provided by the client
     * @param details details about the session
     * @param callback to notify with the result
     */
    void authenticate(
        String principal,
        Credentials credentials,
        SessionDetails details,
        Callback callback);
}
