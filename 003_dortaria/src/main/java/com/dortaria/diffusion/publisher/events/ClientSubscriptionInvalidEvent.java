/*
 * Event passing a client and the topic name of the invalid subscription to
 * ClientListener.clientSubscriptionInvalid, under mask bit 16.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientSubscriptionInvalidEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    private String theTopicName;

    public ClientSubscriptionInvalidEvent(Client client, String topicName)
    {
        super(client);
        theTopicName = topicName;
    }

    @Override
    public String getEventMethodName()
    {
        return "clientSubscriptionInvalid";
    }

    /**
     * Does not override isSynchronous, unlike the connected and credentials events.
     */
    @Override
    protected int maskValue()
    {
        return 16;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientSubscriptionInvalid(getClient(), theTopicName);
    }
}
