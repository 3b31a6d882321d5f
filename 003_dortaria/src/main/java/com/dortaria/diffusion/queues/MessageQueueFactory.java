package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.publisher.PublisherServerConnectionImpl;

/**
 * Factory class for the creation of message queues.
 *
 */
public final class MessageQueueFactory
{
    /**
     * Every static method delegates to this single instance, which is created when the class
     * loads.
     */
    private static MessageQueueFactoryImpl theInstance = new MessageQueueFactoryImpl();

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private MessageQueueFactory()
    {
    }

    /**
     * Create a new client message queue.
     *
     * @param aClient     for the queue
     * @param queueDefkey for the queue
     * @return queue created
     */
    public static ClientMessageQueue createClientMessageQueue(Client aClient, String queueDefkey)
    {
        return theInstance.createClientMessageQueue(aClient, queueDefkey);
    }

    /**
     * Create a new PublisherServerMessageQueue.
     *
     * @param aPublisherConnection for the queue
     * @param queueDefkey          for the queue
     * @return queue created
     */
    public static PublisherServerMessageQueue createPublisherServerMessageQueue(PublisherServerConnectionImpl aPublisherConnection, String queueDefkey)
    {
        return theInstance.createPublisherServerMessageQueue(aPublisherConnection, queueDefkey);
    }

    /**
     * Test whether a named definition exists.
     *
     * @param aQueueName the queue name to test
     * @return true if named queue definition exists
     */
    public static boolean hasQueue(String aQueueName)
    {
        // Lets a caller check a queue definition name before passing it to a create method.
        return theInstance.hasQueue(aQueueName);
    }

    /**
     * @return the name of the Default queue for the system
     */
    public static String getDefaultQueueName()
    {
        return theInstance.getDefaultQueueName();
    }
}
