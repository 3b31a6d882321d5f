package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;

/**
 * Specifies the methods which have to be implemented by a publisher
 * connection validator.
 *
 * @see Publisher
 * @see Client
 */
public interface ClientConnectionValidationPolicy
    extends ClientValidationPolicy {

    /**
     * Called when a client connects, provides an opportunity to reject the
     * connection.
     *
     * @param client the client to validate.
     * @return true if the client connection is valid
     * @throws APIException if the client connection was not handled properly
     */
    boolean isConnectionValid(Client client) throws APIException;
}
