package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * An authentication handler: decides whether a session may be opened with the principal and
 * credentials it gives.
 */
public interface Authenticator {

    /**
     * Authenticate a principal, and answer through the callback.
     *
     * @param principal the principal name, empty for an anonymous session
     * @param credentials the credentials
     * @param sessionProperties the fixed properties of the session
     * @param proposedProperties the properties the client proposes
     * @param callback the callback to answer with
     */
    void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Callback callback);

    /**
     * The answers of an authenticator. Exactly one must be given.
     */
    interface Callback {

        /**
         * Allow the session, with properties to set for it.
         *
         * @param properties the properties
         */
        void allow(Map<String, String> properties);

        /**
         * Allow the session.
         */
        void allow();

        /**
         * Refuse the session.
         */
        void deny();

        /**
         * Leave the decision to the next authenticator.
         */
        void abstain();
    }
}
