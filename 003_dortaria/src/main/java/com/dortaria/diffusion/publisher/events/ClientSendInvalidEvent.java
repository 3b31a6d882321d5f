/*
 * Event passing a client and the topic message it sent to ClientListener.clientSendInvalid, under
 * mask bit 256, the highest of the client event bits.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientSendInvalidEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    /**
     * Held by reference and handed to the listener as received.
     */
    private TopicMessage theMessage;

    public ClientSendInvalidEvent(Client client, TopicMessage message)
    {
        super(client);
        theMessage = message;
    }

    @Override
    public String getEventMethodName()
    {
        return "clientSendInvalid";
    }

    @Override
    protected int maskValue()
    {
        return 256;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientSendInvalid(getClient(), theMessage);
    }
}
