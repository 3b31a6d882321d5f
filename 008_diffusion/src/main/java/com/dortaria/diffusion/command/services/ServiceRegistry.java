package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.command.receiver.Service;

/**
 * Provides {@link Service} instances for a set of service id's.
 *
 * @param <S> base context type for the messaging channel handling the request.
 */
public interface ServiceRegistry<S> {

    /**
     * Obtain the service for the given id.
     *
     * @param id service identifier
     *
     * @return the service for the given identifier.
     */
    Service<?, ?, ? super S> get(int id);
}
