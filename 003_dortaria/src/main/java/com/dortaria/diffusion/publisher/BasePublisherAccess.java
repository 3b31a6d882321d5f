package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.topic.ClientSubscriber;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.multiplexer.MultiplexerManager;
import com.dortaria.diffusion.queues.MessageQueueConfiguration;
import com.dortaria.diffusion.statistics.StatisticsProvider;
import com.dortaria.diffusion.topic.details.TopicAddException;

import java.util.List;

/**
 * Class designed to allow non-API classes to access package only API methods.
 *
 *
 */
public final class BasePublisherAccess {

    /**
     * Static access only. Every method forwards to the given publisher with no checks of its own,
     * so a null publisher throws NullPointerException and any publisher exception propagates
     * unchanged.
     */
    private BasePublisherAccess() {
    }

    /**
     * Set the services used by the publisher.
     *
     * @param publisher the publisher
     * @param publisherManager to allow access to subscription processing.
     * @param topics
     *      the {@link TopicTree}
     * @param statisticsProvider the {@link StatisticsProvider}
     * @param multiplexerManager
     *      the {@link MultiplexerManager}
     * @param serverEventManager the {@link ServerEventManager}
     * @param licensor the {@link Licensor}
     * @param messageQueueFactory the {@link MessageQueueConfiguration}
     * @param applicationContainer
     *      container to scope further instantiations under
     * @param clientSubscriber the {@link ClientSubscriber}
     */
    public static void setServices(
        BasePublisher publisher,
        PublisherManager publisherManager,
        TopicTree topics,
        StatisticsProvider statisticsProvider,
        MultiplexerManager multiplexerManager,
        ServerEventManager serverEventManager,
        Licensor licensor,
        MessageQueueConfiguration messageQueueFactory,
        ApplicationContainer applicationContainer,
        ClientSubscriber clientSubscriber) {

        // The arguments are passed on in the same order, minus the publisher itself.
        publisher.setServices(
            publisherManager,
            topics,
            statisticsProvider,
            multiplexerManager,
            serverEventManager,
            licensor,
            messageQueueFactory,
            applicationContainer,
            clientSubscriber);
    }

    /**
     * Fetch {@link TopicMessage} for the client.
     *
     * @param publisher the publisher
     * @param client the client.
     * @param topic the topic to fetch
     * @param headers the headers
     * @return the message.
     * @throws APIException
     *             if a problem occurs
     */
    public static TopicMessage fetchForClient(
            BasePublisher publisher,
            Client client,
            Topic topic,
            List<String> headers) throws APIException {
        // Any APIException from the publisher reaches the caller as is.
        return publisher.fetchForClient(client, topic, headers);
    }

    /**
     * A notification that the client has unsubscribed.
     *
     * @param publisher the publisher
     * @param client Client.
     * @param topic
     *            topic
     */
    public static void unsubscription(
            BasePublisher publisher,
            InternalClient client,
            Topic topic) {
        // The name differs from the target: this calls handleUnsubscription.
        publisher.handleUnsubscription(client, topic);
    }

    /**
     * Log inbound message.
     *
     * @param publisher the publisher
     * @param message message
     * @param source source
     */
    public static void logInboundMessage(BasePublisher publisher, TopicMessage message, MessageSource source) {
        publisher.logInboundMessage(message, source);
    }

    /**
     * Log outbound message.
     *
     * @param publisher the publisher
     * @param message message
     * @param numberOfTimesSent number of times sent
     */
    public static void logOutboundMessage(BasePublisher publisher, TopicMessage message, int numberOfTimesSent) {
        // The count is passed through unchanged; it is not validated here.
        publisher.logOutboundMessage(message, numberOfTimesSent);
    }

    /**
     * Receive a {@link TopicMessage} from a {@link Client}.
     *
     * @param publisher the publisher
     * @param message
     *            the message
     * @param client
     *            the Client sending the message.
     */
    public static void messageFromClient(
            BasePublisher publisher,
            TopicMessage message,
            Client client) {
        // This calls receiveMessageFromClient; the message and client keep their order.
        publisher.receiveMessageFromClient(message, client);
    }

    /**
     * Receive a {@link TopicMessage} from an {@link EventConnection}.
     *
     * @param eventConnection
     *            the EventConnection sending the message.
     * @param publisher the publisher
     * @param message
     *            the message
     */
    public static void messageFromEventPublisher(
            EventConnection eventConnection,
            BasePublisher publisher,
            TopicMessage message) {

        // The argument order differs here: the event connection is the first parameter of this
        // method but the first argument to the publisher call.
        publisher.receiveMessageFromEventPublisher(eventConnection, message);
    }

    /**
     * Remove topic from publisher.
     *
     * @param publisher the publisher
     * @param hierarchicName name
     */
    public static void removeTopicFromPublisher(BasePublisher publisher, String hierarchicName) {
        // The topic is identified by its hierarchic name, not by a Topic instance.
        publisher.removeTopicFromPublisher(hierarchicName);
    }

    /**
     * Get the Multiplexer Manager.
     *
     * @param publisher the publisher
     * @return The Multiplexer Manager
     */
    public static MultiplexerManager getMultiplexerManager(BasePublisher publisher) {
        return publisher.getMultiplexerManager();
    }

    /**
     * Add a topic.
     *
     * @param publisher the publisher
     * @param topicName the topic name
     * @param parent the parent TopicTreeNode
     * @param details initial details
     * @param content initial content
     * @return Topic instance
     * @throws TopicAddException if the topic cannot be added
     */
    public static Topic addTopic(
            BasePublisher publisher,
            String topicName,
            TopicTreeNode parent,
            TopicDetails details,
            Content content) throws TopicAddException {
        // A TopicAddException from the publisher propagates unchanged.
        return publisher.addTopic(topicName, parent, details, content);
    }
}
