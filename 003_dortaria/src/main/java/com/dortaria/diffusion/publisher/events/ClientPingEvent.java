/*
 * Event handing a client's ping response message to ClientListener.clientPingResponse; its method
 * name is clientPingResponse and its mask bit is 32.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientPingEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    private ClientPingMessage theResponse;

    public ClientPingEvent(Client client, ClientPingMessage response)
    {
        super(client);
        theResponse = response;
    }

    @Override
    public String getEventMethodName()
    {
        return "clientPingResponse";
    }

    @Override
    protected int maskValue()
    {
        // 32 is 2 to the 5th, a bit no other event here uses.
        return 32;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientPingResponse(getClient(), theResponse);
    }
}
