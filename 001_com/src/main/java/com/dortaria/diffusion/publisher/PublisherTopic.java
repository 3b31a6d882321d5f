package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.management.Manageable;
import com.dortaria.diffusion.management.Management;
import com.dortaria.diffusion.multiplexer.ClientMultiplexerManager;
import com.dortaria.diffusion.properties.LogProperties;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.topic.TopicImpl;
import com.dortaria.diffusion.topic.TopicTreeNodeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Topic owned by one publisher. It tracks its subscribers in a map keyed by the subscriber itself,
 * registers with management when built and unregisters when stopped.
 */
public class PublisherTopic extends TopicImpl
        implements PublisherTopicMBean, Manageable {

    /**
     * Publisher registering this topic
     */
    private BasePublisher thePublisher = null;
    /**
     * Subscribers for this topic.
     */
    private HashMap<Subscriber, Subscriber> theSubscribers = new HashMap<Subscriber, Subscriber>();

    /**
     * Creates this topic.
     *
     * @param name the name of this topic
     * @param parent parent of this topic
     * @param data the data for this topic, may be null
     * @param attachment the object to attach to this Topic
     * @param publisher the <code>Publisher</code> registering the topic
     * @throws TopicInvalidException if topic name contains invalid characters
     */
    public PublisherTopic(
            String name,
            TopicTreeNodeImpl parent,
            TopicData data,
            Object attachment,
            BasePublisher publisher) throws TopicInvalidException {
        // Whether statistics are gathered is fixed from the log properties when the topic is
        // built.
        super(name, parent, data, attachment,
                LogProperties.isStatisticsEnabled());
        thePublisher = publisher;
        // Register this Topic with Management
        try {
            // Any failure to register is logged and swallowed, so the topic is still created
            // without a management entry.
            Management.registerTopic(this);
        } catch (Throwable ex) {
            Logs.getLogger().warning(
                    "Unable to register topic " + getHierarchicName(), ex);
        }
    }

    @Override
    public final String getManagementName() {
        return getName();
    }

    @Override
    public final String getManagementType() {
        return "Topic";
    }

    @Override
    public final void remove() {
        // Remove the topic from the publisher's list of topics.
        thePublisher.removeTopicFromPublisher(getName());

        // Stops this topic and all subordinate topics.
        super.remove();
    }

    /**
     * Adds a subscriber to this topic.
     */
    public final void addSubscriber(Subscriber subscriber) {
        // Only the map update holds the lock; logSubscriberAdded runs outside it. Adding the same
        // subscriber twice leaves a single entry.
        synchronized (this) {
            theSubscribers.put(subscriber, subscriber);
        }
        logSubscriberAdded();
    }

    /**
     * Removes a subscriber from this topic.
     */
    final synchronized void removeSubscriber(Subscriber subscriber) {
        // Removing a subscriber that is not present does nothing.
        theSubscribers.remove(subscriber);
    }

    /**
     * Sends message to all/specific subscriber to this topic.
     *
     * @param message the message to send
     * @param client the client from which the message originated
     */
    final synchronized void publishMessage(
            TopicMessage message,
            TopicClient client) {

        /*
         * send message
         */
        if (theSubscribers.size() > 0) {
            final int numberOfTimesSent;
            // A null client broadcasts to every subscriber. A non-null client sends to all
            // subscribers except those with the sender's client ID.
            if (client == null) {
                numberOfTimesSent = doBroadcast(message);
            } else {
                numberOfTimesSent = doExclusiveMessage(message, client);
            }

            // The send count is only passed on when statistics are enabled.
            if (isLoggingStatistics()) {
                logOutboundMessage(message, numberOfTimesSent);
            }

            // The multiplexer is woken whenever there are subscribers, even if no subscriber
            // accepted the message.
            ClientMultiplexerManager.wakeup();
        }
    }

    private int doBroadcast(final TopicMessage message) {
        int numberOfTimesSent = 0;
        // This loops over a copied list, so subscribers that get closed during the loop do not
        // change what it iterates. The lock is reentrant, and publishMessage already holds it.
        for (final Subscriber subscriber : getSubscribers()) {
            try {
                if (subscriber.onMessage(message)) {
                    ++numberOfTimesSent;
                }
            } catch (final MessageQueueLimitException ex) {
                subscriber.closeClient(
                        ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED);
                Logs.getLogger().warning(
                        "Client '" + subscriber.getClientID()
                        + "' closed because queue limit exceeded "
                        + ex.getLocalizedMessage());
            }
        }
        return numberOfTimesSent;
    }

    private int doExclusiveMessage(
            final TopicMessage message,
            final TopicClient client) {
        // Exclusion compares client ID strings, not client identity.
        final String excludeID = client.getClientID();
        int numberOfTimesSent = 0;
        for (final Subscriber subscriber : getSubscribers()) {
            // exclude client that sent message
            if (!excludeID.equals(subscriber.getClientID())) {
                try {
                    if (subscriber.onMessage(message)) {
                        ++numberOfTimesSent;
                    }
                } catch (final MessageQueueLimitException ex) {
                    subscriber.closeClient(
                            ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED);
                    Logs.getLogger().warning("Client "
                            + subscriber.getClientID()
                            + " closed because queue limit exceeded");
                }
            }
        }
        return numberOfTimesSent;
    }

    /**
     * Order is child topics first, then each subscriber is closed with notification, then
     * management unregistration, then the map is cleared.
     */
    @Override
    protected final synchronized void stopTopic() {
        // stop all child topics
        super.stopTopic();

        // stop all subscribers on this topic
        for (Subscriber subscriber : getSubscribers()) {
            subscriber.closeSubscriber(true);
        }

        try {
            Management.unRegisterTopic(this);
        } catch (DiffusionException e) {
            Logs.getLogger().warning(
                    "Unable to unregister topic " + getName(), e);
        }
        theSubscribers.clear();
    }

    @Override
    public final String getPublisherName() {
        return thePublisher.getPublisherName();
    }

    /**
     * Returns the <code>Publisher</code> object that registered this topic
     *
     * @return the publisher that registered this topic
     */
    public final BasePublisher getPublisher() {
        return thePublisher;
    }

    /**
     * Returns the list of subscribers for this topic.
     *
     * @return a possibly empty list of subscribers for this topic
     */
    synchronized public final List<Subscriber> getSubscribers() {
        // Returns a new list each call, so callers may change it without affecting the topic. It
        // is empty when there are no subscribers.
        return new ArrayList<Subscriber>(theSubscribers.values());
    }


    /**
     * Returns the list of clients subscribed to this topic.
     *
     * @return List of clients subscribed to this topic.
     */
    public final List<Client> getClients() {
        final ArrayList<Client> list = new ArrayList<Client>();

        for (final Subscriber subscriber : getSubscribers()) {
            // Assumes every subscriber's client is a Client, otherwise the cast throws
            // ClassCastException.
            list.add((Client) subscriber.getClient());
        }

        return list;
    }


    /**
     * Returns the number of subscribers on this topic.
     *
     * @return the number of subscribers on this topic
     */
    @Override
    final public int getCurrentNumberOfSubscribers() {
        return theSubscribers.size();
    }

    /**
     * Returns a boolean indicating if this topic has subscribers or not.
     *
     *
     * @return true if the topic does have subscribers
     */
    @Override
    final public boolean hasSubscribers() {
        return !theSubscribers.isEmpty();
    }

    /**
     * Calls the API <CODE>unsubscription</CODE> method of the publisher.
     *
     * @param client the client that unsubscribed
     */
    public final void notifyUnsubscribe(Client client) {
        try {
            getPublisher().unsubscription(client, this);
        } catch (final Throwable error) {
            Logs.getLogger().warning(
                    "Exception caught from unsubscription method in Publisher '"
                    + getPublisherName() + "'", error);
        }
    }

    /**
     * Indicates whether this topic is internal.
     *
     * @return true
     */
    boolean isInternal() {
        return true;
    }
    
    
    
    

    /**
     * Logs outbound message
     *
     * @param message the message to log
     * @param numberOfTimesSent the number of time a message was sent
     */
    public void logOutboundMessage(TopicMessage message, int numberOfTimesSent)
    {
        if(isLoggingStatistics())
        {
            // Each send is counted twice, once in this topic's statistics and once in the
            // publisher's.
            getStatisticsImpl().logOutboundMessage(message, numberOfTimesSent);
            thePublisher.logOutboundMessage(message, numberOfTimesSent);
        }
    }
    
    
    

    @Override
    public final long getOutboundAverageMessageSize() {
        // With statistics disabled, these getters report 0, or an empty string for uptime, so
        // management cannot tell "disabled" from "nothing sent".
        if (isLoggingStatistics()) {
            return getStatistics().getOutboundMessageStatistics()
                    .getAverageMessageSize();
        }
        
        return 0;
    }

    @Override
    public final long getOutboundMaximumMessageSize() {
        if (isLoggingStatistics()) {
            return getStatistics().getOutboundMessageStatistics()
                    .getMaximumMessageSize();
        }
        
        return 0;
    }

    @Override
    public final long getOutboundMinimumMessageSize() {
        if (isLoggingStatistics()) {
            return getStatistics().getOutboundMessageStatistics()
                    .getMinimumMessageSize();
        }
        
        return 0;
    }

    @Override
    public final long getOutboundNumberOfMessages() {
        if (isLoggingStatistics()) {
            return getStatistics().getOutboundMessageStatistics()
                    .getNumberOfMessages();
        }
        
        return 0;
    }

    @Override
    public final long getTotalNumberOfSubscribers() {
        if (isLoggingStatistics()) {
            return getStatistics().getTotalNumberOfSubscribers();
        }
        
        return 0;
    }

    @Override
    public final String getUptime() {
        if (isLoggingStatistics()) {
            return getStatistics().getUptime();
        }
        
        return "";
    }

    @Override
    public final TopicProvider getTopicProvider() {
        // Requires the registering publisher to implement TopicProvider, otherwise this throws
        // ClassCastException.
        return (TopicProvider) thePublisher;
    }
}
