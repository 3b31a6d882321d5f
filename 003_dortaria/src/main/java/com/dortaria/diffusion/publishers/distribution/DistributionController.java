package com.dortaria.diffusion.publishers.distribution;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native publisher class sending / receiving distribution messages from other servers
 * in the grid.
 */
public class DistributionController implements TopicListener
{
    /**
     * Attributes
     */
    private ArrayList<ServerConnection> theGridConnections =  new ArrayList<ServerConnection>();
    /**
     * One factory serves every broadcast, and each broadcast builds a fresh message from it.
     */
    private DistributionMessageFactory theMessageFactory = new DistributionMessageFactory();


    private final static Logger LOG = LoggerFactory.getLogger(DistributionController.class);


    /**
     * Constructor
     */
    DistributionController()
    {
    }

    /**
     * Add the given connection to be included in the distribution
     *
     * @param aConnection
     */
    void addConnection(ServerConnection aConnection)
    {
        // Connections are kept in the order they were added. Duplicates are not rejected, so a
        // connection added twice receives every broadcast twice.
        theGridConnections.add(aConnection);
    }

    /**
     * Remove the given connection from the distribution
     *
     * @param aConnection
     */
    void removeConnection(ServerConnection aConnection)
    {
        // Only the first entry equal to the argument is removed. Removing a connection that was
        // never added changes nothing.
        theGridConnections.remove(aConnection);
    }

    /**
     * Helper method to broadcast an instance of TopicMessage to all
     * registered grid connections.
     *
     * @param aMessage Instance of TopicMessage to broadcast.
     */
    void broadcastMessage(TopicMessage aMessage)
    {
        // A failed send is logged and the loop carries on, so one unreachable server does not stop
        // delivery to the rest. With no connections registered, nothing is sent.
        for (ServerConnection connection : theGridConnections)
        {
            try
            {
                connection.send(aMessage);
            }
            catch (APIException ex)
            {
                // The guard skips building the logger's argument array when warnings are off.
                if (LOG.isWarnEnabled())
                {
                    LOG.warn("{} Unable to broadcast message [{}])",this, aMessage, ex);
                }
            }
        }
    }

    /**
     * Broadcast the AVAILABLE_TOPICS message to all grid participants
     */
    public void broadcastAvailableTopics(HashMap<String, Topic> distributableTableTopics)
    {
        try
        {
            // If the message cannot be built, nothing goes to any connection. The failure is
            // logged, not thrown to the caller.
            broadcastMessage(theMessageFactory.createAvailableTopicsMessage(distributableTableTopics));
        }
        catch (MessageException ex)
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("{} Unable to broadcast available topics",this, ex);
            }
        }

    }

    /**
     * Broadcast the CLOSING_MESSAGE message to all grid participants
     */
    public void broadcastClosingMessage()
    {
        try
        {
            broadcastMessage(theMessageFactory.createClosingMessage());
        }
        catch (MessageException ex)
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("{} Unable to broadcast closing topics message",this, ex);
            }
        }
    }

    /**
     * Broadcast the TOPIC_REMOVED_MESSAGE message to all grid participants
     */
    public void broadcastTopicRemoved(Topic aTopic)
    {
        try
        {
            broadcastMessage(theMessageFactory.createTopicRemovedMessage(aTopic));
        }
        catch (MessageException ex)
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("{} Unable to broadcast topic removed message",this, ex);
            }
        }
    }

    /**
     * Broadcast the TOPIC_REFERENCED_CHANGED_MESSAGE message to all grid participants
     */
    public void broadcastTopicReferenceChange(Topic aTopic)
    {
        try
        {
            broadcastMessage(theMessageFactory.createTopicReferenceChangeMessage(aTopic));
        }
        catch (MessageException ex)
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("{} Unable to broadcast topic reference changed message",this, ex);
            }
        }
    }


    /**
     * Broadcast the NEW_TOPIC_MESSAGE message to all grid participants
     */
    public void broadcastNewTopic(Topic aTopic)
    {
        try
        {
            broadcastMessage(theMessageFactory.createNewTopicMessage(aTopic));
        }
        catch (MessageException ex)
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("{} Unable to broadcast new topic message",this, ex);
            }
        }
    }

    /**
     * Called from the distribution topic listener to handle messages
     * sent to the controller topic from other participants.
     */
    @Override
    public boolean handleTopicMessage(MessageSource aSource, TopicMessage aMessage) throws APIException
    {
        // Header 0 carries the decimal command code written by DistributionMessageFactory. A
        // missing or non-numeric header makes parseInt throw out of this method.
        int command = Integer.parseInt(aMessage.getHeader(0));

        switch (command)
        {
        }
        return true;
    }
}
