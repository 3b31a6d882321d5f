package com.dortaria.diffusion.publishers.distribution;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientConnection;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.api.topic.TopicTreeListener;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Native publisher for dynamically negotiate topics amongst all servers in a grid.
 */
public class DistributionPublisher extends Publisher implements TopicTreeListener, ClientListener
{
    /**
     * Attributes
     */
    private HashMap<String, Topic> theDistributableTopics;
    private DistributionController theDistributionController;
    private Topic theRootTopic;

    /**
     * This name must match the topic name used by DistributionMessageFactory, so messages it
     * builds land on the topic this publisher creates and listens to.
     */
    private final static String ROOT_TOPIC_NAME = "Distribution";

    /**
     * Called when the system wants the publisher to set itself up for
     * operation.
     *
     * @throws APIException If the Publisher chooses to fail the server load phase.
     */
    @Override
    protected void initialLoad() throws APIException
    {
        // The controller is created first because the listener registered below, and the later
        // systemStarted, serverConnected and publisherStopping callbacks, all use it.
        theDistributionController = new DistributionController();
        theDistributableTopics = new HashMap<String, Topic>();

        // Obtain current live list of topics
        Set<Topic> liveTopics = Publishers.getTopicTree().getTopics();
        // The map is keyed by topic name, so a repeated name keeps the last topic seen. It is
        // filled before the root topic is added, so the root topic is not in it.
        for (Topic liveTopic : liveTopics)
        {
            theDistributableTopics.put(liveTopic.getName(), liveTopic);
        }

        Topic theRootTopic = addTopic(ROOT_TOPIC_NAME);
        theRootTopic.setReference("Distribution Topic");

        // Only messages from server sources on the root topic reach the controller's
        // handleTopicMessage.
        addTopicListener(theDistributionController, MessageSourceType.SERVER, ROOT_TOPIC_NAME);
        // This registration comes last, after the map is filled, so topicRemoved can always look
        // names up.
        Publishers.getTopicTree().addTopicTreeListener(this);
    }

    /**
     * Called when the system has finished its own startup; broadcasts the
     * available topics to the grid.
     */
    @Override
    protected void systemStarted()
    {
        // The load-time snapshot goes only to the connections registered at this moment. Servers
        // that connect later are not sent it here.
        theDistributionController.broadcastAvailableTopics(theDistributableTopics);
    }

    /**
     * Invoked when a publisher is ready to start carrying out its work.
     *
     * @throws APIException If the Publisher chooses to fail the server start phase.
     */
    @Override
    protected void publisherStarted() throws APIException
    {
    }

    /**
     * Notification that publisher is about to be stopped.
     *
     * @return true if the publisher Accepts the stopping of the server.
     */
    @Override
    protected boolean isStoppable()
    {
        // This publisher never vetoes a server stop.
        return true;
    }

    /**
     * Notification that publisher is about to be stopped; broadcasts the
     * closing message to the grid.
     *
     * @throws APIException If the Publisher chooses to fail the server stop phase.
     */
    @Override
    protected void publisherStopping() throws APIException
    {
        // The closing message is sent while grid connections are still registered, so peers hear
        // of the shutdown.
        theDistributionController.broadcastClosingMessage();
    }

    /* *********************************************************************************
     *
     * Topic Tree Listener methods
     *
     **********************************************************************************/

    /**
     * A Topic has been added to the topic tree.
     *
     * @param topic - newly added topic
     */
    @Override
    public void topicAdded(Topic topic)
    {
    }

    /**
     * A Topic has had its reference changed.
     *
     * @param topic - the topic whose reference has changed.
     */
    @Override
    public void topicReferenceChanged(Topic topic)
    {
    }

    /**
     * A Topic has been removed from the topic tree.
     *
     * @param topicName - the name of the removed topic
     */
    @Override
    public void topicRemoved(String topicName)
    {
        // Only names captured in the load-time snapshot are announced, and other names are
        // ignored. The entry stays in the map after the broadcast.
        Topic topic = theDistributableTopics.get(topicName);
        if (topic != null)
        {
            System.out.println(" DistributionPublisher: topic removed " + topicName);
            theDistributionController.broadcastTopicRemoved(topic);
        }
    }

    /* *********************************************************************************
    *
    * Client Listener methods
    *
    **********************************************************************************/

    /**
     * Notification of a response from a client following the issue of a
     * Ping message.
     *
     * @param client - client connection from which ping response originated
     * @param response - ping response message
     */
    @Override
    public void clientPingResponse(ClientConnection client, ClientPingMessage response)
    {

    }


    /**
     * Notification of the connection of a client.
     *
     * @param client - connected client connection
     */
    @Override
    public void clientConnected(Client client)
    {

    }

    /**
     * Notification of the closure of a client connection.
     *
     * @param client - client connection whose connection has been closed
     */
    @Override
    public void clientClosed(Client client)
    {
    }


    /**
     * Notification of a client's failed attempt to subscribe to a topic.
     *
     * @param client - client connection for which subscription failed
     * @param topicName - name of target of failed subscription
     */
    @Override
    public void clientSubscriptionInvalid(Client client, String topicName)
    {

    }

    /**
     * Notification of a client's failed attempt to fetch from a topic.
     *
     * @param client - client connection for which the fetch failed
     * @param topicName - name of target of failed fetch
     * @param specifiedHeaders - list of headers (as strings) as specified by client
     */
    @Override
    public void clientFetchInvalid(Client client, String topicName, List<String> specifiedHeaders)
    {
    }

    /**
     * Notification of a client's failed attempt to send a message to
     * a destination topic.
     *
     * @param client - client connection responsible for issuing the send request
     * @param message - failed message
     */
    @Override
    public void clientSendInvalid(Client client, TopicMessage message)
    {

    }


    /**
     * Notification that a client has been resolved.
     *
     * @param client - the resolved client
     */
    @Override
    public void clientResolved(Client client)
    {
    }

    /**
     * Notification of the reaching of thresholds on the outbound message queue
     * for a particular client connection.
     *
     * @param client - client connection for which the threshold has been reached
     * @param upper - true if the threshold is the upper one, false if the lower one
     * @param threshold - the threshold that has been reached
     */
    @Override
    public void clientQueueThresholdReached(Client client, boolean upper, int threshold)
    {
    }


    /**
     * Notification that client credentials have been provided.
     *
     * @param client - connected client connection
     * @param credentials - newly provided client credentials
     */
    @Override
    public void clientCredentials(Client client, Credentials credentials)
    {

    }

    /* *********************************************************************************
     *
     * Server connection methods
     *
     **********************************************************************************/


    /**
     * A Message has been received from a server for processing.
     *
     * @param serverConnection the server that has received the message.
     * @param message the message that has been sent.
     */
    @Override
    protected void messageFromServer(ServerConnection serverConnection, TopicMessage message)
    {

    }

    /**
     * The status of a topic on a server connection has changed.
     */
    @Override
    protected void serverTopicStatusChanged(ServerConnection serverConnection, String topicName,TopicStatus status)
    {
    }

    /**
     * A Server connection has been established.
     */
    @Override
    protected void serverConnected(ServerConnection serverConnection)
    {
        // From now on this server receives every broadcast, including the snapshot if
        // systemStarted has not run yet.
        theDistributionController.addConnection(serverConnection);
    }

    /**
     * A server has rejected the credentials.
     *
     * @param credentials credentials for the server.
     */
    @Override
    protected void serverRejectedCredentials(ServerConnection serverConnection,Credentials credentials)
    {
    }

    /**
     * A Server connection has been dropped.
     *
     * @param serverConnection the connection that has been dropped.
     */
    @Override
    protected void serverDisconnected(ServerConnection serverConnection)
    {
        // A dropped server is taken off the broadcast list, so later sends do not go to it.
        theDistributionController.removeConnection(serverConnection);
    }
}
