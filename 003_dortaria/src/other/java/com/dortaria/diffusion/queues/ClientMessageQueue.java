package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.message.ClientFragmentedMessageSender;
import com.dortaria.diffusion.message.FragmentedMessageSender;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.ClientQueueThresholdEvent;

import java.util.Collections;

/**
 * Outbound message queue for a client connection with fragmentation and safe delivery capabilities.
 *
 */
public final class ClientMessageQueue extends ServerMessageQueue
{
    /**
     * The client.
     */
    private final Client theClient;

    /**
     * Default constructor for named queues.
     *
     * @param client connection for the queue
     * @param queue  queue definition from config
     */
    public ClientMessageQueue(Client client, QueueConfig queue)
    {
        // The size and other settings come from the queue definition in the configuration.
        super(queue);
        theClient = client;
    }

    /**
     * Default constructor.
     *
     * @param client connection for the queue
     * @param size   the queue size
     */
    public ClientMessageQueue(Client client, int size)
    {
        super(size);
        theClient = client;
    }

    /**
     * Notify that threshold has been hit.
     *
     * @param threshold The threshold
     */
    @Override
    protected void notifyLowerThreshold(int threshold)
    {
        // The event is built only when client listeners exist. The false flag marks the lower
        // threshold.
        if (ServerEventManager.hasClientListeners())
        {
            ServerEventManager.notify(new ClientQueueThresholdEvent(theClient, false, threshold));
        }
    }

    /**
     * Allow the message to be queued unless it requires an ack that cannot be queued for this client; in that case
     * the topic's publisher is told the message was not acknowledged.
     */
    @Override
    protected boolean topicMessageQueueCheck(TopicMessageImpl topicMessage)
    {
        // A message that needs no acknowledgement is always accepted.
        if (topicMessage.isAckRequired())
        {
            // If the ack manager will not queue this ack for the client, the message is refused.
            // The topic's publisher is then told this client did not acknowledge it.
            if (!ClientAckManager.INSTANCE.queueAck(topicMessage.getAckId(), theClient))
            {
                final Publisher p = Publishers.getPublisherForTopic(topicMessage.getTopicName());
                // The list holds only this client, the one whose ack could not be queued.
                p.messageNotAcknowledged(topicMessage, Collections.singletonList(theClient));
                // Returning false keeps the message off this client's queue.
                return false;
            }
        }
        return true;
    }

    /**
     * Notify that threshold has been hit.
     *
     * @param threshold the threshold
     */
    @Override
    protected void notifyUpperThreshold(int threshold)
    {
        if (ServerEventManager.hasClientListeners())
        {
            // The true flag marks the upper threshold, matching the upper parameter of
            // clientQueueThresholdReached.
            ServerEventManager.notify(new ClientQueueThresholdEvent(theClient, true, threshold));
        }
    }

    /**
     * Create a new ClientFragmentedMessageSender.
     *
     * @param aMessage  the message to fragment
     * @param aPriority the message priority
     */
    @Override
    protected FragmentedMessageSender createFragmentedMessageSender(TopicMessageImpl aMessage, MessagePriority aPriority)
    {
        // Fragments of a large message are delivered through this queue's client.
        return new ClientFragmentedMessageSender(aMessage, aPriority, theClient);
    }

    /**
     * Obtain the identifier of the associated client
     *
     * @return client ID
     */
    @Override
    protected String getClientId()
    {
        // Identifies this queue by its owning client.
        return theClient.getClientID();
    }
}
