/*
 * Adapts the ServerConnectionListener callbacks to a BasePublisher. Each event for a server
 * connection is forwarded to the publisher method of the same purpose, on the publisher given at
 * construction. The class holds no state beyond that publisher reference and adds no filtering.
 * Each call therefore runs on whatever thread delivers the callback, in that order.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicStatus;

public final class BasePublisherServerConnectionListener implements ServerConnectionListener
{
    private final BasePublisher theBasePublisher;

    public BasePublisherServerConnectionListener(BasePublisher basePublisher)
    {
        theBasePublisher = basePublisher;
    }
    
    @Override
    public void serverConnected(ServerConnection serverConnection)
    {
        theBasePublisher.serverConnected(serverConnection);
    }

    @Override
    public void messageFromServer(ServerConnection serverConnection, TopicMessage message)
    {
        // The publisher method takes the message first and the connection second, the reverse of
        // this callback's parameter order.
        theBasePublisher.receiveMessageFromServer(message, serverConnection);
    }

    @Override
    public void serverTopicStatusChanged(ServerConnection serverConnection, String topicName,
        TopicStatus status)
    {
        theBasePublisher.serverTopicStatusChanged(serverConnection, topicName, status);
    }

    @Override
    public void serverRejectedCredentials(ServerConnection serverConnection, Credentials credentials)
    {
        theBasePublisher.serverRejectedCredentials(serverConnection, credentials);
    }

    @Override
    public void serverDisconnected(ServerConnection serverConnection)
    {
        theBasePublisher.serverDisconnected(serverConnection);
    }
}
