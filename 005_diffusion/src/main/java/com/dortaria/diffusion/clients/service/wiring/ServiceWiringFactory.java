package com.dortaria.diffusion.clients.service.wiring;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.sender.ServiceWiring;

/**
 * Create a wiring object for the given client.
 *
 */
public interface ServiceWiringFactory {

    /**
     * Create a set of wirings
     *
     * @param internalClient
     *            the client for the wirings
     * @return the wirings
     */
    ServiceWiring createServiceWiring(
        InternalClient internalClient);
}
