/*
 * Event reporting that a client's queue reached a threshold; it calls
 * ClientListener.clientQueueThresholdReached with the client, the upper flag and the threshold
 * value, under mask bit 4.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientQueueThresholdEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;

    /**
     * Passed unchanged to the listener as its upper argument.
     */
    private boolean thisIsUpper;
    private int theThreshold;

    public ClientQueueThresholdEvent(Client client, boolean upper, int threshold)
    {
        super(client);
        thisIsUpper = upper;
        theThreshold = threshold;
    }

    @Override
    public String getEventMethodName()
    {
        return "clientQueueThreshold";
    }

    @Override
    protected int maskValue()
    {
        return 4;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientQueueThresholdReached(getClient(), thisIsUpper, theThreshold);
    }
}
