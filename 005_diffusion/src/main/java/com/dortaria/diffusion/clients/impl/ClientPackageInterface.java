package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.InternalClient;

import java.util.Map;

/**
 * The client functions not available in the API.
 */
interface ClientPackageInterface
    extends InternalClient {

    /**
     * Changes the identity of the session to that given by a set of session
     * properties, as accepted by the authentication handlers.
     *
     * @param sessionProperties the new session properties, including the
     *        principal and roles
     */
    void changeIdentity(Map<String, String> sessionProperties);
}
