/*
 * Event carrying only a client, dispatched as ClientListener.clientResolved under mask bit 8.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientResolvedEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    public ClientResolvedEvent(Client client)
    {
        super(client);
    }

    @Override
    public String getEventMethodName()
    {
        return "clientResolved";
    }

    /**
     * The client event masks 1, 2, 4, 8, 16, 32, 64, 128 and 256 are distinct powers of two, so
     * any set of them fits in one int without overlap.
     */
    @Override
    protected int maskValue()
    {
        return 8;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientResolved(getClient());
    }
}
