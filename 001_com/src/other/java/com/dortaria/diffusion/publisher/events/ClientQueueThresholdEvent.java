/*
 * Records that a client's queue reached a threshold and replays this to the listener's
 * clientQueueThresholdReached method, keeping the client, the direction and the threshold value
 * together until a listener runs it.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

/**
 * ClientQueueThresholdEvent represents a call to
 * {@link ClientListener#clientQueueThresholdReached(Client,boolean,int)}
 */
public final class ClientQueueThresholdEvent extends ClientEvent
{

    private static final String METHOD_NAME = "clientQueueThreshold";

    private Client theClient;
    /**
     * True when the upper threshold was reached, false for the lower one.
     */
    private boolean thisIsUpper;
    /**
     * Passed to the listener unchanged together with the direction flag.
     */
    private int theThreshold;

    public ClientQueueThresholdEvent(Client client, boolean upper, int threshold)
    {
        theClient = client;
        thisIsUpper = upper;
        theThreshold = threshold;
    }

    @Override
    public String getEventMethodName() {
        return METHOD_NAME;
    }

    @Override
    public void execute(ClientListener listener) throws APIException
    {
        listener.clientQueueThresholdReached(theClient, thisIsUpper, theThreshold);
    }
}
