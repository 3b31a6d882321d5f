package com.dortaria.diffusion.data.routing;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicDataSubscriptionHandler;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.data.PublishingTopicDataImpl;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic data implementation for a routing topic
 * 
 * 
 */
public final class RoutingTopicDataImpl extends TopicDataImpl implements
    RoutingTopicData,
    Router
{
    /**
     * Logger
     */
    private final static Logger LOG = LoggerFactory.getLogger(RoutingTopicDataImpl.class);

    /**
     * A map of subscribers and the topic they subscribed to map the key is the
     * client id
     */
    private Map<String, Topic> theClientMap;

    /**
     * A map of the subscribers to a particular (mapped) topic.
     * The key is the name of the topic which the subscribers have provided
     */
    private Map<String, List<TopicClient>> theTopicMap;

    /**
     * The subscription handler
     */
    private RoutingTopicDataSubscriptionHandler theHandler;

    /**
     * Cache of the load messages, one per topic. The key is the mapped topic
     * name
     */
    private Map<String, TopicMessage> theTopicLoadCache;


    /**
     * Constructor
     * 
     * @param handler
     *            the subscription handler
     * @throws APIException
     *             on error
     */
    public RoutingTopicDataImpl(RoutingTopicDataSubscriptionHandler handler)
        throws APIException
    {
        super();

        // The maps are concurrent, but the client lists they hold are plain ArrayLists. subscribe
        // and publish change or copy them only under lock().
        theClientMap = new ConcurrentHashMap<String, Topic>();
        theTopicMap = new ConcurrentHashMap<String, List<TopicClient>>();
        theTopicLoadCache = new ConcurrentHashMap<String, TopicMessage>();

        // A null handler is refused here, so theHandler is never null afterwards.
        if(handler != null)
        {
            this.theHandler = handler;
        }
        else
        {
            throw new APIException("Subscription handler must be specified");
        }
    }


    /**
     * @see com.dortaria.diffusion.api.data.TopicData#getType()
     */
    @Override
    public TopicDataType getType()
    {
        return TopicDataType.ROUTING;
    }


    /**
     * @see com.dortaria.diffusion.api.data.TopicData#isRouting()
     */
    @Override
    public boolean isRouting()
    {
        return true;
    }


    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#attachedToTopic(java.lang.String,
     *      com.dortaria.diffusion.api.topic.TopicTreeNode)
     */
    @Override
    protected void attachedToTopic(String topicName, TopicTreeNode treeNode)
    {
        // Cached load messages are built with the attached topic's createLoadMessage. They are
        // dropped on attach so none built for an earlier attachment survive.
        theTopicLoadCache.clear();

        ((TopicImpl)getTopic()).setSubscriptionHandler(new RoutingTopicDataHelper(
            theHandler));
    }


    /**
     * @see com.dortaria.diffusion.api.data.routing.RoutingTopicData#subscribe(com.dortaria.diffusion.api.topic.TopicClient,
     *      com.dortaria.diffusion.api.topic.Topic)
     */
    @Override
    public void subscribe(TopicClient client, Topic topic) throws APIException
    {
        // Check client and topic are valid
        if(client == null)
        {
            throw new APIException("Client must be supplied");
        }
        if(topic == null)
        {
            throw new APIException("Topic must be supplied");
        }

        // This data must be attached to a topic
        final Topic parentTopic = getTopic();
        if(parentTopic == null)
        {
            throw new APIException("Topic Data not yet attached to a Topic");
        }

        // The specified topic's data must be publishing data
        final PublishingTopicDataImpl publishingData = (PublishingTopicDataImpl)topic.getPublishingData();
        if(publishingData == null)
        {
            String exMsg = "Specified Topic " + topic
                + " does not have Publising Topic Data";
            final TopicData data = topic.getData();
            if(data == null)
            {
                exMsg += " [no topic data]";
            }
            else
            {
                exMsg += " [type=" + data.getClass() + "]";
            }

            throw new APIException(exMsg);
        }

        // Check we can resubscribe the client
        final String clientID = client.getClientID();
        // A client already subscribed to this routing topic may only repeat a request for the same
        // mapped topic. The match is by reference, and a different topic is an error.
        if(client.isSubscribed(parentTopic))
        {
            final Topic currentTopic = theClientMap.get(clientID);
            if(currentTopic == topic)
            {
                // Resubscribe request for same topic - just ignore this
                return;
            }

            throw new APIException(this
                + " : Client "
                + client
                + " can not map to "
                + topic
                + " as it is already mapped to "
                + currentTopic);
        }

        // Add the client
        lock();
        try
        {
            final String mappedTopicName = topic.getName();
            // The list for a mapped topic name is created by its first client.
            List<TopicClient> clientList = theTopicMap.get(mappedTopicName);
            if(clientList == null)
            {
                clientList = new ArrayList<TopicClient>();
                theTopicMap.put(mappedTopicName, clientList);
            }

            clientList.add(client);
            theClientMap.put(clientID, topic);
            // Registers this data as a router on the source's publishing data, so that messages
            // published there reach publish.
            publishingData.addRouter(this);

            // Actually subscribe
            try
            {
                ((ClientImpl)client).subscribeTopic(parentTopic, false);
            }
            catch(APIException ex)
            {
                // Subscription failed - must remove the mapping and reset
                clientList.remove(client);
                // The rollback leaves the router registered, and it may leave an empty list in
                // theTopicMap. publish removes the router when it later finds no clients.
                theClientMap.remove(clientID);
                throw ex;
            }

            if(LOG.isTraceEnabled())
            {
                LOG.trace(
                    "Client '{}' subscribed to '{}' routed from topic '{}'.",
                    clientID,
                    this,
                    topic);
            }
        }
        finally
        {
            unlock();
        }
    }


    /**
     * @see com.dortaria.diffusion.api.data.routing.RoutingTopicData#getTopicForClient(java.lang.String)
     */
    @Override
    public Topic getTopicForClient(String clientId)
    {
        return theClientMap.get(clientId);
    }


    /**
     * @see com.dortaria.diffusion.api.data.routing.RoutingTopicData#getMappedTopics()
     */
    @Override
    public List<Topic> getMappedTopics() throws APIException
    {
        final List<Topic> topics = new ArrayList<Topic>();
        // Take a copy so that the underlying map can change without causing
        // problems
        final List<String> topicNames = new ArrayList<String>(theTopicMap.keySet());
        final TopicTree topicTree = getTopicProvider().getTopicTree();
        for(String topicName : topicNames)
        {
            // Topics that are no longer in the tree are skipped. The result can therefore be
            // shorter than the set of mapped names.
            Topic topic = topicTree.getTopic(topicName);
            if(topic != null)
            {
                topics.add(topic);
            }
        }
        return topics;
    }


    /**
     * @see com.dortaria.diffusion.api.data.routing.RoutingTopicData#getClientsForTopic(com.dortaria.diffusion.api.topic.Topic)
     */
    @Override
    public List<TopicClient> getClientsForTopic(Topic topic)
        throws APIException
    {
        // Callers get a copy. An unknown topic gives an immutable empty list, never null.
        List<TopicClient> clientList = theTopicMap.get(topic.getName());
        if(clientList != null)
        {
            // send a copy
            return new ArrayList<TopicClient>(clientList);
        }
        else
        {
            return Collections.emptyList();
        }
    }


    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#topicRemoved()
     */
    @Override
    public void topicRemoved()
    {
        // Remove all this data from the topics that we subscribe to
        for(String topicName : theTopicMap.keySet())
        {
            // Iterating the concurrent key set is weakly consistent, so it cannot throw while the
            // map changes.
            removeThisFromSourceTopic(topicName);
        }

        // Clear remaining data
        theTopicMap.clear();
        theClientMap.clear();
        theTopicLoadCache.clear();
    }


    /**
     * Remove the router from the source topic data
     * 
     * @param topicName
     *            the name of the source topic
     */
    private void removeThisFromSourceTopic(String topicName)
    {
        try
        {
            Topic topic = getTopicProvider().getTopicTree()
                .getTopic(topicName);
            // A topic already gone from the tree has no router left to remove. The cast assumes
            // its data is publishing data.
            if(topic != null)
            {
                ((PublishingTopicDataImpl)topic.getPublishingData()).removeRouter(this);
            }
        }
        catch(TimeoutException e)
        {
            // A lookup timeout is only logged, and the router may then stay registered on the
            // source.
            if(LOG.isErrorEnabled())
            {
                LOG.error(
                    I18nUtils.getText("DATA_ROUTING_UNABLE_TO_REMOVE_ROUTER"),
                    this,
                    topicName,
                    e);
            }
        }
    }


    /**
     * @see com.dortaria.diffusion.data.routing.Router#publish(com.dortaria.diffusion.api.message.TopicMessage,
     *      com.dortaria.diffusion.api.message.MessagePriority)
     */
    @Override
    public void publish(TopicMessage message, MessagePriority priority)
        throws APIException
    {
        lock();
        try
        {
            // Any cached load for this topic is stale once a new message arrives, so it is removed
            // before routing.
            String topicName = message.getTopicName();

            // remove any cached loads for this specific topic
            theTopicLoadCache.remove(topicName);

            List<TopicClient> clients = theTopicMap.get(topicName);
            // Routers are removed lazily: a publish that finds no clients unregisters this data
            // from the source.
            if(clients == null || clients.isEmpty())
            {
                // Nobody to send it to - remove this router from the source topic
                removeThisFromSourceTopic(topicName);
                return;
            }

            // Copy list incase the original changes
            clients = new ArrayList<TopicClient>(clients);

            // Send message
            if(message.isAckRequired())
            {
                // With ack required, each client gets its own copy carrying its own ack flag.
                // Without ack, one copy is shared. For example, three clients with ack take three
                // copies, and without ack they take one.
                for(TopicClient client : clients)
                {
                    publishToClient(
                        createMessageCopy(message, true),
                        client);
                }
            }
            else
            {
                final TopicMessage messageToSend = createMessageCopy(
                    message,
                    false);
                for(TopicClient client : clients)
                {
                    publishToClient(
                        messageToSend,
                        client);
                }
            }
        }
        finally
        {
            unlock();
        }
    }


    /**
     * Creates a copy of the message as a message of this topic data.
     * 
     * @param message
     *            the message to copy
     * @param ack
     *            if ack is required
     * @return the copy
     * @throws APIException
     *             on error
     */
    private TopicMessage createMessageCopy(TopicMessage message, boolean ack)
        throws APIException
    {
        final TopicMessage messageOut;
        // A delta stays a delta. Anything else is sent as a load message of this routing topic.
        if(message.isDelta())
        {
            messageOut = createDeltaMessage();
        }
        else
        {
            messageOut = createLoadMessage();
        }
        if(ack)
        {
            messageOut.setAckRequired();
        }
        // Headers are set before the body is copied in with put.
        messageOut.setHeaders(message.getHeaders());
        messageOut.put(message);

        return messageOut;
    }


    /**
     * Sends a message to a client
     * 
     * @param message
     *            the mesage to send
     * @param client
     *            the client
     */
    private void publishToClient(TopicMessage message, TopicClient client)
    {
        try
        {
            // If send returns false, the client is dropped from the routing maps.
            if(!client.send(message))
            {
                removeClient(client);
            }
        }
        catch(APIException ex)
        {
            // After a send exception the client is dropped only if it has left this routing topic.
            // Otherwise the failure is logged and the mapping kept.
            if(!client.isSubscribed(getTopic()))
            {
                // Client is unsubscribed - remove it
                removeClient(client);
            }
            else
            {
                if(LOG.isWarnEnabled())
                {
                    LOG.warn(
                        I18nUtils.getText("DATA_ROUTING_UNABLE_TO_SEND_MESSAGE_TO_CLIENT"),
                        getTopic(),
                        client,
                        message,
                        ex);
                }
            }
        }
    }


    /**
     * Removes a client from the map
     * 
     * @param client
     *            the client
     */
    private void removeClient(TopicClient client)
    {
        // An unknown client is harmless here, because remove returns null and nothing else
        // changes. The trace is still logged.
        Topic topic = theClientMap.remove(client.getClientID());
        if(topic != null)
        {
            String topicName = topic.getName();

            List<TopicClient> clients = theTopicMap.get(topicName);
            if(clients != null)
            {
                clients.remove(client);
                // When the last client goes, the router is unregistered, the name is unmapped and
                // the cached load is dropped, in that order.
                if(clients.isEmpty())
                {
                    // That's the last user - remove mapping and unsubscribe
                    // from the real topic
                    removeThisFromSourceTopic(topicName);
                    theTopicMap.remove(topicName);
                    theTopicLoadCache.remove(topicName);
                }
            }
        }

        if(LOG.isTraceEnabled())
        {
            LOG.trace("Client '{}' removed from {}.", client, this);
        }
    }


    /**
     * Called when a client unsubscribes from this topic
     * 
     * @param client
     *            the client
     */
    @Override
    public void clientUnsubscribed(TopicClient client)
    {
        try
        {
            lock();
        }
        catch(TimeoutException ex)
        {
            if(LOG.isWarnEnabled())
            {
                LOG.warn("{} unable to lock to remove client '{}'", this, client, ex);
            }
            return;
        }
        try
        {
            removeClient(client);
        }
        finally
        {
            unlock();
        }
    }


    /**
     * @see com.dortaria.diffusion.data.routing.Router#topicRemoved(java.lang.String)
     */
    @Override
    public void topicRemoved(String topicName)
    {
        // When the source topic is removed, each of its clients is unmapped and unsubscribed from
        // this routing topic.
        List<TopicClient> clients = theTopicMap.remove(topicName);
        if(clients != null)
        {
            for(TopicClient client : clients)
            {
                theClientMap.remove(client.getClientID());
                client.unsubscribe(getTopic());
            }
        }
        theTopicLoadCache.remove(topicName);
    }


    /**
     * @see com.dortaria.diffusion.api.data.TopicData#getLoadMessage()
     */
    @Override
    public TopicMessage getLoadMessage() throws APIException
    {
        // There is no client-independent load message, because each client may be routed from a
        // different topic.
        throw new APIException("Must specify client to get load message for "
            + this);
    }


    /**
     * @see com.dortaria.diffusion.api.data.routing.RoutingTopicData#getLoadMessage(com.dortaria.diffusion.api.topic.TopicClient)
     */
    @Override
    public TopicMessage getLoadMessage(TopicClient client) throws APIException
    {
        // Need to be attached to a topic
        if(!hasTopic())
        {
            throw new APIException("Topic Data is not attached to a Topic");
        }

        lock();
        try
        {
            // Client must be subscribed
            final Topic topic = theClientMap.get(client.getClientID());

            // Only mapped clients can get a load message.
            if(topic == null)
            {
                throw new APIException("Client "
                    + client
                    + " is not subscribed to "
                    + this);
            }

            final String topicName = topic.getName();
            // The cache is keyed by mapped topic name, so all clients routed from the same topic
            // share one instance.
            TopicMessage loadMessage = theTopicLoadCache.get(topicName);
            if(loadMessage == null)
            {
                // Nothing cached - create it
                final PublishingTopicDataImpl topicData = (PublishingTopicDataImpl)topic.getPublishingData();

                // Lock the topic so that the load message can be created
                // atomically
                topicData.lock();
                // Locks are taken in the order this data, then the source data. Code taking them
                // in the opposite order could deadlock against this method.
                try
                {
                    // The message is created by this routing topic but filled from the source
                    // topic's data.
                    loadMessage = getTopic().createLoadMessage();

                    // Check if this is cacheable and populate it
                    final boolean cache = topicData.prepareLoadMessage(loadMessage);
                    topicData.populateTopicLoad(loadMessage);

                    // Save it
                    if(cache)
                    {
                        theTopicLoadCache.put(topicName, loadMessage);
                    }
                }
                finally
                {
                    topicData.unlock();
                }
            }

            // Rewind before giving it out
            loadMessage.rewind();
            // The cached instance is handed out repeatedly. Rewinding stops one reader's position
            // from carrying over to the next.
            return loadMessage;
        }
        finally
        {
            unlock();
        }
    }


    /**
     * @see com.dortaria.diffusion.api.data.TopicData#updateTopicDefinition(com.dortaria.diffusion.api.topic.TopicDefinition)
     */
    @Override
    public void updateTopicDefinition(TopicDefinition topicDefinition)
    {
        super.updateTopicDefinition(topicDefinition);

        // The handler's class name is recorded in the definition as ROUTING_HANDLER_CLASS.
        topicDefinition.setProperty(
            TopicProperty.ROUTING_HANDLER_CLASS,
            theHandler.getClass().getName());
    }


    /**
     * @see com.dortaria.diffusion.api.data.routing.RoutingTopicData#getRoutingHandler()
     */
    @Override
    public RoutingTopicDataSubscriptionHandler getRoutingHandler()
    {
        return theHandler;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());

        // This appends the mapped topic names in brackets, for example "[a,b]" for topics a and b,
        // or "[]" when none are mapped.
        List<String> topics = new ArrayList<String>(theTopicMap.keySet());
        sb.append("[");
        boolean delimiter = false;
        for(String topic : topics)
        {
            if(delimiter)
            {
                sb.append(",");
            }
            else
            {
                delimiter = true;
            }

            sb.append(topic);
        }
        sb.append("]");

        return sb.toString();
    }
}
