/*
 * Event reporting an invalid fetch by a client; it holds the topic name and header list and passes
 * all three to ClientListener.clientFetchInvalid under mask bit 64.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;
import java.util.List;

public final class ClientFetchInvalidEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    private final String theTopicName;
    /**
     * The list reference is kept as passed, so changes the caller makes to it later show up when
     * the event is dispatched.
     */
    private final List<String> theHeaders;

    public ClientFetchInvalidEvent(Client client, String topicName, List<String> headers)
    {
        super(client);
        theTopicName = topicName;
        theHeaders = headers;
    }

    @Override
    public String getEventMethodName()
    {
        return "clientFetchInvalid";
    }

    @Override
    protected int maskValue()
    {
        return 64;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientFetchInvalid(getClient(), theTopicName, theHeaders);
    }
}
