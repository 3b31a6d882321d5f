package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;

/**
 * A factory of handlers associated with control service handlers.
 */
interface ControlAuthenticationAdapter {

    /**
     * Create a handler.
     *
     * @param handlerName the name of the handler
     * @return the handler
     */
    AuthenticationHandler createHandler(String handlerName);

}
