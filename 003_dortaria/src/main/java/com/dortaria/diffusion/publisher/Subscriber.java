/*
 * Represents one client's subscription to one topic. On creation it captures the client's
 * multiplexer client and the start time. It passes messages from the client to the topic's
 * publisher after a write check, and can send the client a removed status for the topic. On close
 * it takes itself out of the topic and the client's subscription list before telling the topic.
 * The closed flag changes only inside closeSubscriber, under this object's lock, so that teardown
 * runs once.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.data.remote.RemoteServiceTopicDataImpl;
import com.dortaria.diffusion.message.TopicStatusMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Subscriber implements Subscription
{
    private final TopicImpl theTopic;
    private boolean thisIsClosed;
    private final ClientImpl        theClient;
    private final long              theStartTime;
    /**
     * Null until the first sendMessageToPublisher call; after that it caches that authorisation
     * answer for the rest of this subscriber's life.
     */
    private Boolean theCanWriteFlag = null;
    private final MultiplexerClient theMultiplexerClient;

    private static final Logger LOG = LoggerFactory.getLogger(Subscriber.class);

    public Subscriber(ClientImpl client, TopicImpl topic)
    {
        super();
        theClient = client;
        theMultiplexerClient = client.getMultiplexerClient();
        theTopic = topic;
        thisIsClosed = false;
        theStartTime = System.currentTimeMillis();
    }

    public void notifyPublisherOfSubscription() throws APIException
    {
        getPublisher().handleSubscription(this);
    }

    public void notifyClientOfTopicRemoval()
    {
        try
        {
            // Clients on protocol version 2 or below get no status message.
            if (theClient.getProtocolVersion() > 2)
            {
                // Don't send status if a server shutdown is in progress
                if (!DiffusionVM.INSTANCE.isStopping())
                {
                    theClient.sendMessage(new TopicStatusMessage(theTopic.getName(),
                            TopicStatus.REMOVED), MessagePriority.NORMAL);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure to build or send the status message is swallowed here, so topic removal
            // carries on; the failure is only logged at debug level.
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Failed to send Topic removed notification to client '{}' {}",
                        theClient, ex);
            }
        }
    }
    public String getTopicName()
    {
        return theTopic.getName();
    }
    public String getPublisherName()
    {
        return getPublisher().getPublisherName();
    }

    public BasePublisher getPublisher()
    {
        return theTopic.getPublisher();
    }
    public boolean isAutoAcknowledging()
    {
        return getPublisher().isAutoAcknowledging();
    }

    public void sendMessageToPublisher(TopicMessage message)
    {
        if (theCanWriteFlag == null)
        {
            theCanWriteFlag = AuthorisationManager.canWrite(theClient, theTopic);
            if (!theCanWriteFlag && LOG.isTraceEnabled())
            {
                LOG.trace("Message(s) from {} rejected by authorisation handler.", theClient);
            }

        }
        // When the check failed the message is dropped; only the first rejection is traced,
        // because later calls skip the check.
        if (theCanWriteFlag)
        {
            theTopic.logInboundMessage(message);
            // A subdomain topic with a domain service hands the message to that service and
            // returns without calling the publisher; a subdomain topic whose service is null falls
            // through to the local publisher.
            if (theTopic.isSubdomain())
            {
                RemoteServiceTopicDataImpl topicData = theTopic.getDomainService();
                if (topicData != null)
                {

                    PublisherManager.logInboundMessage(theTopic.getPublisher(), message, getClient());
                    topicData.messageFromClientOnSubdomain(theClient, theTopic, message);
                    return;
                }
            }

            getPublisher().receiveMessageFromClient(message, theClient);
        }
    }

    public MultiplexerClient getMultiplexerClient()
    {
        return theMultiplexerClient;
    }

    /**
    * Closes the subscription
    * @param notify - notify publishers
    */
    public void closeSubscriber(boolean notify)
    {
        // Records whether this call was the one that flipped the flag, so across concurrent or
        // repeated calls only one runs the notifications.
        boolean closedNow = false;
        synchronized (this)
        {
            // Only remove and notify if not already closed
            if (!thisIsClosed)
            {
                // remove myself out of the routing tree
                theTopic.removeSubscriber(this);
                // and the remove myself from the client subscription list
                theClient.removeSubscription(theTopic.getName());

                thisIsClosed = true;
                closedNow = true;
            }
        }

        // notify publishers out with the synchronized

        if (notify && closedNow)
        {
            // Skipped when notify is false, which closes the subscription silently.
            theTopic.subscriberRemoved(theClient);
            theTopic.notifyUnsubscribe(theClient);
        }
    }

    public String getClientID()
    {
        return theClient.getClientID();
    }

    // ------------------ Subscription interface ----------------------

    @Override
    public TopicClient getClient()
    {
        return theClient;
    }

    @Override
    public Topic getTopic()
    {
        return theTopic;
    }

    @Override
    public boolean isClosed()
    {
        return thisIsClosed;
    }

    @Override
    public long getStartTimeMillis()
    {
        return theStartTime;
    }
    @Override
    public String getUptime()
    {
        return Utils.formatElapsedTime(getUptimeMillis());
    }
    @Override
    public long getUptimeMillis()
    {
        // Computed on each call from the wall clock; a start at 1000 ms read at 6000 ms gives
        // 5000.
        return System.currentTimeMillis() - theStartTime;
    }
}
