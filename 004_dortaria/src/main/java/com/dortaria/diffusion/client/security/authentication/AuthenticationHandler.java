package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;

/**
 * This interface is used by servers to authenticate sessions.
 */
public interface AuthenticationHandler {

    /** A callback for the result of the authentication. */
    interface Callback {
        /** Indicate that authentication is allowed. */
        void allow();
        /** Indicate that authentication is allowed, announce additional roles and properties.
         * @param authenticationResult the additional roles and properties */
        void allow(AuthenticationResult authenticationResult);
        /** Indicate that this handler makes no decision. */
        void abstain();
        /** Disallow the connection. */
        void deny();
    }
    /**
     * Authentication call back.
     *
     * @param principal   the identifying principal
     * @param credentials the credentials
     * @param sessionDetails summary information for the session
     * @param callback    used to return the {@link AuthenticationHandler.Callback}
     *                    result
     */
    void authenticate(
        String principal,
        Credentials credentials,
        SessionDetails sessionDetails,
        Callback callback);


}
