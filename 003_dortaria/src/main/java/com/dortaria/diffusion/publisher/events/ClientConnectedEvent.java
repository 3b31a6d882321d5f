/*
 * Event telling ClientListeners that a client has connected, dispatched through clientConnected
 * with the event's client under mask bit 2.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientConnectedEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    public ClientConnectedEvent(Client client)
    {
        super(client);
    }

    @Override
    public String getEventMethodName()
    {
        return "clientConnected";
    }

    @Override
    protected int maskValue()
    {
        return 2;
    }

    /**
     * Marked synchronous, unlike ClientClosedEvent, which does not override this.
     */
    @Override
    public boolean isSynchronous()
    {
        return true;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientConnected(getClient());
    }
}
