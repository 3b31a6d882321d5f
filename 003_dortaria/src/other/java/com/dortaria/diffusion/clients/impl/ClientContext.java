package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.internal.topic.V5TopicSelectorConverter;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.clients.listeners.session.SessionDetailsNotifier;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.sender.PeerSessionFactory;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.v4.V4ConversationIdHeadersTunnel;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.message.ClientFragmentedMessageSender;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.queues.MessageQueueConfiguration;
import com.dortaria.diffusion.statistics.StatisticsProvider;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.topic.details.TopicDetailsManager;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Interface that encapsulates all the external dependencies of the {@link InternalClient}.
 */
interface ClientContext {

    /**
     * @return the topic tree.
     */
    TopicTree getTopicTree();

    /**
     * @return the authorisation manager.
     */
    AuthorisationManager getAuthorisationManager();

    /**
     * @return the topic selector parser.
     */
    TopicSelectorParser getTopicSelectorParser();

    /**
     * @return the V5 topic selector converter.
     */
    V5TopicSelectorConverter getV5TopicSelectorConverter();

    /**
     * @return the factory for creating the client's peer session.
     */
    PeerSessionFactory<InternalClient> getPeerSessionFactory();

    /**
     * @return the statistics provider.
     */
    StatisticsProvider getStatisticsFactory();

    /**
     * @return the time source.
     */
    TimeSource getTimeSource();

    /**
     * @return the connection handler.
     */
    ConnectionHandler getConnectionHandler();

    /**
     * @return the change principal validator.
     */
    ChangePrincipalValidator getChangePrincipalValidator();

    /**
     * @return the handler for sending to topics.
     */
    TopicSendHandler getSendHandler();

    /**
     * @return the handler for handling fetch requests.
     */
    FetchTopicHandler getFetchHandler();

    /**
     * @return the handler for client initiated subscription.
     */
    TopicSelectorHandler getSelectorHandler();

    /**
     * @return the subscription manager.
     */
    SubscriptionManager getSubscriptionManager();

    /**
     * @return the configurable parameters for message queues.
     */
    MessageQueueConfiguration getMessageQueueConfiguration();

    /**
     * @return the factory for creating fragmented senders.
     */
    ClientFragmentedMessageSender.Factory getFragmentedSenderFactory();

    /**
     * @return the subscriber factory.
     */
    Subscriber.Factory getSubscriberFactory();

    /**
     * @return the server event manager.
     */
    ServerEventManager getServerEventManager();

    /**
     * @return the background executor.
     */
    ScheduledExecutorService getBackgroundExecutor();

    /**
     * @return the topic details manager.
     */
    TopicDetailsManager getTopicDetailsManager();

    /**
     * @return the ACK manager.
     */
    ClientAckManager getClientAckManager();

    /**
     * @return the service for controlling queue events.
     * @param client  the client
     */
    ServiceReference<QueueEventRequest, Void> getQueueEventControlService(InternalClient client);

    /**
     * @return the service for providing state to clients.
     * @param client  the client
     * @param topic   the topic
     */
    ServiceReference<StateProviderRequest, Content> getStateProviderControlService(
        InternalClient client,
        String topic);

    /**
     * @return the service for providing missing topic notifications to clients.
     * @param client  the client
     * @param topic   the topic
     */
    ServiceReference<MissingTopicRequest, Void> getMissingTopicControlService(
        InternalClient client,
        String topic);

    /**
     * @return the service for delivering messages to clients.
     * @param client  the client
     * @param topic   the topic
     */
    ServiceReference<ClientSendRequest, Void> getClientSendControlService(
        InternalClient client,
        String topic);

    /**
     * @return the service for controlling server-side subscription.
     * @param client  the client
     * @param topic   the topic
     */
    ControlRegistry.Binding<RoutingSubscriptionControlRequest, Void> getRoutingSubscriptionControlBinding(
        InternalClient client,
        String topic);

    /**
     * @return the session listener notifier.
     */
    SessionDetailsNotifier getSessionDetailsNotifier();

    /**
     * @return the licence checks.
     */
    LicenceChecks getLicenceChecks();

    /**
     * @return the close reason logger.
     */
    CloseLogger getCloseLogger();

    /**
     * @return the V4 conversation ID headers tunnel.
     */
    V4ConversationIdHeadersTunnel getV4ConversationIdHeadersTunnel();

    /**
     * @return factory for {@code SessionDetails}
     */
    SessionDetailsFactory getSessionDetailsFactory();

    /**
     * Interface for licence checks.
     */
    interface LicenceChecks {
        /**
         * Verify that a connection is permitted given the current licence.
         *
         * @param connectionType the connection type
         * @return true if permitted
         */
        boolean verifyConnectionPermitted(ConnectionType connectionType);
    }
}
