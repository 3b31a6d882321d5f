package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Registry for REST services.
 */
public interface RESTRegistry {
    /**
     * These constants are the only keys accepted by get and getRESTParameters.
     */
    enum RESTName {
        GATEWAY_CLIENT_REQUEST,
        GATEWAY_CLIENT_DETAILS
    }

    /**
     * Get a registered REST service for the given REST name.
     *
     * @param name The REST request name.
     * @return REST service for the specified REST name
     */
    CommandService<?, ?, ? super ClientSession> get(RESTName name);

    /**
     * Get REST parameter types for specified REST name.
     *
     * @param name The name of the REST request to look up.
     * @return Parameter types for the specified REST name.
     */
    Class<?>[] getRESTParameters(RESTName name);
}
