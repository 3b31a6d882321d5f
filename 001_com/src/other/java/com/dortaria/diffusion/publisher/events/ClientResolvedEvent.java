/*
 * Stores a client and, when executed for a ClientListener, calls clientResolved with it;
 * getEventMethodName returns the constant that the inherited toString also prints.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

/**
 * ClientResolvedEvent represents a call to
 * {@link ClientListener#clientResolved(Client)}
 */
public final class ClientResolvedEvent extends ClientEvent
{

    private static final String METHOD_NAME = "clientResolved";

    /**
     * Kept unchanged from construction, so execute can be called repeatedly with the same client.
     */
    private Client theClient;

    public ClientResolvedEvent(Client client) {
        theClient = client;
    }

    @Override
    public void execute(ClientListener listener) throws APIException
    {
        listener.clientResolved(theClient);
    }

    @Override
    public String getEventMethodName() {
        return METHOD_NAME;
    }

}
