package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.comms.connection.EventPublisherConnectionHelper;
import com.dortaria.diffusion.message.EventPublisherFragmentedMessageSender;
import com.dortaria.diffusion.message.FragmentedMessageSender;
import com.dortaria.diffusion.message.TopicMessageImpl;

/**
 * This message queue variant is used by Event Publisher connections.
 *
 */
public final class EventPublisherMessageQueue extends APIMessageQueue
{
    /**
     * The connection to notify.
     */
    private final EventPublisherConnectionHelper theConnectionHelper;

    /**
     * Default constructor.
     *
     * @param eventPublisher for the queue
     * @param size the queue size
     */
    public EventPublisherMessageQueue(EventPublisherConnectionHelper eventPublisher, int size)
    {
        // Threshold handling is inherited final from APIMessageQueue, so crossings on this queue
        // are only logged at debug level and never reach client listeners.
        super(size);
        theConnectionHelper = eventPublisher;
    }

    /**
     * Create a new EventPublisherFragmentedMessageSender.
     *
     * @param aMessage  the message to fragment
     * @param aPriority the message priority
     */
    @Override
    protected FragmentedMessageSender createFragmentedMessageSender(TopicMessageImpl aMessage, MessagePriority aPriority)
    {
        // Fragments go out through the event publisher connection helper rather than a client.
        return new EventPublisherFragmentedMessageSender(aMessage, aPriority, theConnectionHelper);
    }

    /**
     * Obtain the identifier of the associated client
     *
     * @return client id
     */
    @Override
    protected String getClientId()
    {
        // The client id reported for this queue is the connection helper's id.
        return theConnectionHelper.getClientID();
    }
}
