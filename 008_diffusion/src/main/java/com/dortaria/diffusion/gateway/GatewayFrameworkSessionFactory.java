package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.Session;

/**
 * A session factory that can open the sessions of the gateway framework itself, whose gateway
 * type may carry a leading "$".
 */
public interface GatewayFrameworkSessionFactory {

    /**
     * Open a session for the gateway framework, with the factory's gateway type and identifier.
     *
     * @return the session
     * @throws IllegalArgumentException if the gateway session properties are not valid
     */
    Session openGatewayFramework();
}
