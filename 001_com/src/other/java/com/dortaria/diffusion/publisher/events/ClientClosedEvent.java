/*
 * Wraps a client so that executing the event against a ClientListener calls its clientClosed
 * method with that client, and the name constant is what the inherited toString prints.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

/**
 * ClientClosedEvent represents a call to
 * {@link ClientListener#clientClosed(Client)}
 */
public final class ClientClosedEvent extends ClientEvent{

    private static final String METHOD_NAME = "clientClosed";

    /**
     * Kept as given and passed unchanged to the listener, so a null here reaches the listener as
     * null.
     */
    private Client theClient;

    public ClientClosedEvent(Client client) {
        theClient = client;
    }

    @Override
    public void execute(ClientListener listener) throws APIException
    {
        listener.clientClosed(theClient);        
    }

    @Override
    public String getEventMethodName() {
        return METHOD_NAME;
    }
}
