package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * Root authentication manager interface
 *
 */
public interface AuthenticationManager {

    /**
     * Property that lists the names of additional pre-set properties that cannot be overridden by the client.
     * <p>
     * This is an escape hatch for cases where external authenticators need to be able to lock down properties from
     * overriding by the client without this module needing to know about that property.
     */
    String DIFFUSION_EXTRA_FIXED_PROPERTIES = "diffusion.extra_fixed_properties";

    /**
     * Interface for the callback used for server authentication.
     */
    interface Callback {

        /**
         * The authentication request has been allowed with the given session properties.
         */
        void allow(Map<String, String> sessionProperties);

        /**
         * The authentication request has been denied.
         */
        void deny();
    }

    /**
     * Authenticate the user and password using the supplied callback.
     *
     * @param principal The principal being authenticated for the server connection.
     * @param credentials The password provided by the caller.
     * @param sessionProperties The properties associated with the client.
     * @param clientProposedProperties The properties proposed by the client
     * @param callback The callback to pass the response to.
     */
    void authenticate(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> clientProposedProperties,
            Callback callback);

    /**
     * Authenticate the user and password for a control session against a named client authenticator.
     * 
     * @param handlerName The name of a previously registered client authenticator.
     * @param principal The principal being authenticated for the server connection.
     * @param credentials The password provided by the caller.
     * @param sessionProperties The properties associated with the client.
     * @param clientProposedProperties The properties proposed by the client
     * @param callback The callback to pass the response to.
     */
    void clientAuthenticate(
            String handlerName,
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> clientProposedProperties,
            ClientAuthenticator.ClientCallback callback);
}
