/*
 * Carries a client and the ping response message received for it, and on execute hands both to the
 * listener's clientPingResponse method; unlike the other events here this class is not final, so
 * it can be subclassed.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

/**
 * ClientPingEvent represents a call to
 * {@link ClientListener#clientPingResponse(Client,ClientPingMessage)}
 */
public class ClientPingEvent extends ClientEvent
{
    private static final String METHOD_NAME = "clientPingResponse";

    private Client theClient;
    /**
     * The response is stored as passed in and given to the listener unchanged alongside the
     * client.
     */
    private ClientPingMessage theResponse;

    public ClientPingEvent(Client client, ClientPingMessage response) {
        theClient = client;
        theResponse = response;
    }

    @Override
    public void execute(ClientListener listener) throws APIException
    {
        listener.clientPingResponse(theClient, theResponse);
    }

    @Override
    public String getEventMethodName() {
        return METHOD_NAME;
    }
}
