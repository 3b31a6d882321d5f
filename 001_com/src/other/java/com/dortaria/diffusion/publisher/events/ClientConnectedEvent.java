/*
 * Captures a client at construction and, when executed against a ClientListener, forwards it to
 * clientConnected; the name constant serves both getEventMethodName and the inherited toString.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

/**
 * ClientConnectedEvent represents a call to
 * {@link ClientListener#clientConnected(Client)}
 */
public final class ClientConnectedEvent extends ClientEvent
{

    private static final String METHOD_NAME = "clientConnected";

    private Client theClient;

    public ClientConnectedEvent(Client client) {
        theClient = client;
    }

    @Override
    public void execute(ClientListener listener) throws APIException
    {
        // Each execute call invokes the given listener, so one event object can be run against
        // several listeners in turn.
        listener.clientConnected(theClient);        
    }

    @Override
    public String getEventMethodName() {
        return METHOD_NAME;
    }
}
