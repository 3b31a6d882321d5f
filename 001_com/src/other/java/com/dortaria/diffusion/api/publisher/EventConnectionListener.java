package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;

/**
 * Listens for event connections being accepted or closed.
 *
 */
public interface EventConnectionListener {

    /**
     * Called when an event connection has been accepted.
     *
     * @param connection the connection that has been accepted
     * @throws APIException if the connection was not handled properly
     */
    void eventConnectionAccepted(EventConnection connection)
            throws APIException;

    /**
     * Called when an event connection has been closed.
     *
     * @param connection the connection that has been closed
     * @throws APIException if the connection was not handled properly
     */
    void eventConnectionClosed(EventConnection connection) throws APIException;

}
