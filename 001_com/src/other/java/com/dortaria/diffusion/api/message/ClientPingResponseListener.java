package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientConnection;

/**
 * Specifies the methods which are called by the Diffusion Server when a client
 * ping response has been received.
 *
 * @see com.dortaria.diffusion.api.publisher.ClientListener
 */
public interface ClientPingResponseListener {

    /**
     * Called when the server has received a ping response from a client.
     *
     * @param client
     *            the client
     * @param response
     *            the client ping response
     * @throws APIException
     *             if the ping response was not handled properly
     */
    void clientPingResponse(final ClientConnection client,
            final ClientPingMessage response) throws APIException;
}
