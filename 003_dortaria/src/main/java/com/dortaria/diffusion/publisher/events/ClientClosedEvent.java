/*
 * Event telling ClientListeners that a client has closed; it carries only the client, uses mask
 * bit 1, and dispatches by calling clientClosed with that client.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientClosedEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    public ClientClosedEvent(Client client)
    {
        super(client);
    }

    @Override
    public String getEventMethodName()
    {
        return "clientClosed";
    }

    @Override
    protected int maskValue()
    {
        return 1;
    }

    /**
     * The listener must be a ClientListener, or the cast throws.
     */
    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientClosed(getClient());
    }
}
