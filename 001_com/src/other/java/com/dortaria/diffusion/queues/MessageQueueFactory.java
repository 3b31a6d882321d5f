/*
 * Holds default client queue settings in a lazily created singleton and builds a
 * ClientMessageQueue for each client. Every public static method obtains the instance through
 * instance() and delegates to a private Impl method, so whichever is called first triggers reading
 * the settings from DiffusionProperties. New queues take their depth, thresholds and conflation
 * from the supplied ClientConnector; the stored defaults are only reported by the getters, and the
 * depth can be changed by the setter.
 */
package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.nio.connectors.ClientConnector;
import com.dortaria.diffusion.properties.DiffusionProperties;

/**
 * A factory for creating MessageQueues whilst readily allowing access to the
 * current default queue settings
 */
public class MessageQueueFactory
{

    /**
     * Volatile so that a thread seeing a non-null value also sees the fields the constructor
     * wrote, which the double-checked locking in instance() relies on.
     */
    private static volatile MessageQueueFactory theInstance = null;

    /**The maximum client queue depth*/
    private int theClientMaxQueueDepth = -1;
    /**The default conflation setting*/
    private boolean thisIsConflating;
    /**The lower threshold for client queues (-1 = not set)*/
    private int theClientQueueLowerThreshold = -1;
    /**The upper threshold for client queues (-1 = not set)*/
    private int theClientQueueUpperThreshold = -1;


    private MessageQueueFactory()
    {
        // A failure reading the depth leaves the field at -1, which MessageQueue treats as
        // unbounded, and construction continues.
        try
        {
            theClientMaxQueueDepth =
                DiffusionProperties.getClientMaxQueueDepth();
        }
        catch(Exception ex)
        {
            Logs.getLogger().severe("Invalid client.max.queue.depth - " +
                "unbounded assumed");
        }

        thisIsConflating = DiffusionProperties.isClientQueueConflating();

        // Both thresholds are validated as a pair before either is stored, so an invalid
        // combination such as lower 80 with upper 50 leaves both at -1 rather than keeping only
        // one.
        try
        {
            int lower = DiffusionProperties.getClientMessageQueueLowerThreshold();
            int upper = DiffusionProperties.getClientMessageQueueUpperThreshold();
            MessageQueue.validateThresholds(lower, upper);
            theClientQueueLowerThreshold = lower;
            theClientQueueUpperThreshold = upper;
        }
        catch(Throwable ex)
        {
            Logs.getLogger().severe("Client Queue Thresholds Invalid", ex);
        }
    }

    private static MessageQueueFactory instance()
    {
        if (theInstance == null)
        {
            synchronized (MessageQueueFactory.class)
            {
                if (theInstance == null)
                {
                    theInstance = new MessageQueueFactory();
                }
            }
        }
        return theInstance;
    }

    public static ClientMessageQueue createClientMessageQueue(
        Client client, ClientConnector connector)
    {
        return instance().createClientMessageQueueImpl(client, connector);
    }

    private ClientMessageQueue createClientMessageQueueImpl(
        Client client, ClientConnector connector)
    {
        // The depth goes through MessageQueue.setMaximumQueueSize on a fresh queue, so 0 or any
        // negative value yields an unbounded queue (-1).
        int maxSize = connector.getQueueMaximumDepth();
        ClientMessageQueue queue = new ClientMessageQueue(client, maxSize);

        try
        {
            // If the connector's thresholds fail validation, the exception is ignored and the
            // queue keeps -1 for both, meaning no thresholds; valid percentages such as 20 and 80
            // on a depth of 1000 become sizes 200 and 800.
            queue.setThresholds(connector.getQueueLowerThreshold(),
                connector.getQueueUpperThreshold());
        }
        catch (Exception ex)
        {
            //do nothing - just use default thresholds
        }
        queue.setConflation(connector.isQueueConflating());
        return queue;
    }

    /**
     * @return The default client maximum queue depth
     */
    public static int getClientQueueMaximumDepth()
    {
        return instance().getClientQueueMaximumDepthImpl();
    }

    private int getClientQueueMaximumDepthImpl()
    {
        return theClientMaxQueueDepth;
    }

    /**
     * Set the default queue depth for new client queues
     * @param queueDepth The maximum queue depth to use by default
     */
    public static void setClientQueueMaximumDepth(int queueDepth)
    {
        instance().setClientQueueMaximumDepthImpl(queueDepth);
    }

    private void setClientQueueMaximumDepthImpl(int queueDepth)
    {
        // Zero and negative values other than -1 are ignored without notice, and an unchanged
        // value is skipped, so nothing is logged for it.
        if ((queueDepth > 0 || queueDepth == -1) &&
            queueDepth != theClientMaxQueueDepth)
        {
            theClientMaxQueueDepth = queueDepth;
            Logs.getLogger().info("Default Client Maximum Queue Depth set to "
                + queueDepth);
        }
    }

    public static int getClientQueueLowerThreshold()
    {
        return instance().getClientQueueLowerThresholdImpl();
    }

    private int getClientQueueLowerThresholdImpl()
    {
        return theClientQueueLowerThreshold;
    }

    public static int getClientQueueUpperThreshold()
    {
        return instance().getClientQueueUpperThresholdImpl();
    }

    private int getClientQueueUpperThresholdImpl()
    {
        return theClientQueueUpperThreshold;
    }

    public static boolean isClientQueueConflating()
    {
        return instance().isClientQueueConflatingImpl();
    }

    private boolean isClientQueueConflatingImpl()
    {
        return thisIsConflating;
    }


}
