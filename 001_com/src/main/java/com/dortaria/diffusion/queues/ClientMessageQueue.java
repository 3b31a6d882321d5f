package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.ClientManager;

/**
 * A Message Queue for queueing messages to be sent to a particular client
 */
public final class ClientMessageQueue extends MessageQueue
{
    private static final String QUEUE_TYPE = "Client Queue";

    private ClientImpl theClient;

    /**
     * Create a ClientMessageQueue for a particular client
     * @param client The client that the queue is for
     * @param maximumQueueSize The maximum size of the client's queue
     */
    public ClientMessageQueue(Client client, int maximumQueueSize)
    {
        super(maximumQueueSize);
        // Only ClientImpl instances are accepted: any other Client implementation fails this cast
        // with ClassCastException.
        theClient = (ClientImpl) client;
    }


    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.queues.MessageQueue#getQueueType()
     */
    @Override
    public String getQueueType()
    {
        return QUEUE_TYPE;
    }

    /**
     * @return The client that is associated with this queue
     */
    public final Client getClient() {
        return theClient;
    }

    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.queues.MessageQueue#notifyLowerThreshold(int)
     */
    @Override
    protected void notifyLowerThreshold(int threshold)
    {
        // Reports the calculated lower threshold size, not the percentage; false marks it as the
        // lower threshold.
        ClientManager.clientQueueThresholdReached(theClient, false, threshold);
    }

    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.queues.MessageQueue#notifyUpperThreshold(int)
     */
    @Override
    protected void notifyUpperThreshold(int threshold)
    {
        // Reports the calculated upper threshold size, not the percentage; true marks it as the
        // upper threshold.
        ClientManager.clientQueueThresholdReached(theClient, true, threshold);
    }

    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.queues.MessageQueue#toString()
     */
    @Override
    public String toString()
    {
        //TODO: Localize
        return getQueueType() + " for " + theClient.getClientID();
    }
}
