package com.dortaria.diffusion.api.evpub;

import com.dortaria.diffusion.api.APIException;

/**
 * The EventPublisherListener is the callback interface used by Diffusion
 * to inform the Event publisher if the server has disconnected.
 *
 */
public interface EventPublisherListener {

    /**
     * Diffusion invokes this method of the Event Publisher when the
     * connection has been closed.
     *
     * Normally this would indicate a disconnect by the server.
     * <P>
     * If this method is invoked because the listener called close() on the
     * EventPublisherConnection then the connection parameter will be the same instance.
     *
     * @see    com.dortaria.diffusion.api.evpub.EventPublisherConnection#close
     *
     * @param connection    The EventPublisherConnection.
     *
     * @throws    APIException if the listener fails to handle the event.
     */
    void serverDisconnected(EventPublisherConnection connection)
        throws APIException;
}
