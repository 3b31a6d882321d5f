package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.topic.TopicTreeImpl;
import com.dortaria.diffusion.api.internal.topic.V5TopicSelectorConverter;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.clients.listeners.session.SessionDetailsNotifier;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.PeerSessionFactory;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.command.services.v4.V4ConversationIdHeadersTunnel;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.message.ClientFragmentedMessageSender;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.publisher.events.ClientCredentialsEvent;
import com.dortaria.diffusion.queues.MessageQueueConfiguration;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.statistics.StatisticsProvider;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.topic.details.TopicDetailsManager;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.whois.WhoIs;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.apache.tapestry5.plastic.PlasticManager;

/**
 * Holding every collaborator clients share gives this class a wide type fan-out, so that style
 * check is suppressed.
 */
@SuppressWarnings("checkstyle:ClassFanOutComplexity")
@Immutable
class ClientContextImpl implements ClientContext {
    private final AuthorisationManager authorisationManager;
    private final ConnectionHandler connectionHandler;
    private final ChangePrincipalValidator changePrincipalValidator;
    private final FetchTopicHandler fetchHandler;
    private final TopicSelectorHandler topicSelectorHandler;
    private final SubscriptionHandler subscriptionHandler;
    private final TopicSelectorParser topicSelectorParser;
    private final TopicTree topicTree;
    private final V5TopicSelectorConverter v5TopicSelectorConverter;
    private final PeerSessionFactory<InternalClient> peerSessionFactory;
    private final StatisticsProvider statisticsFactory;
    private final TimeSource timeSource;
    private final ServerEventManager serverEventManager;
    private final ScheduledExecutorService backgroundExecutor;
    private final TopicDetailsManager topicDetailsManager;
    private final MessageQueueConfiguration messageQueueConfiguration;
    private final ClientAckManager clientAckManager;
    private final LicenceChecks licenceChecks;
    private final Subscriber.Factory subscriberFactory;
    private final ClientFragmentedMessageSender.Factory fragmentedMessageSenderFactory;
    private final ControlRegistry.ServerControlPoint<QueueEventRequest, Void> queueEventControlPoint;
    private final ControlRegistry.TopicControlPoints<StateProviderRequest, Content> stateProviderControlPoint;
    private final ControlRegistry.TopicControlPoints<MissingTopicRequest, Void> missingTopicControlPoint;
    private final ControlRegistry.TopicControlPoints<ClientSendRequest, Void> clientSendControlPoint;
    private final ControlRegistry.TopicControlPoints<RoutingSubscriptionControlRequest, Void>
        routingSubscribeControlPoint;
    private final StickyLoadBalancerPool<SessionId, Object, PeerSession> controlLoadBalancerPool;
    private final CloseLogger closeLogger;
    private final SessionDetailsNotifier sessionDetailsNotifier;
    private final TopicSendHandler sendHandler;
    private final SubscriptionManagerImpl subscriptionManager;
    private final TopicSelectorResolverImpl topicSelectorResolver;
    private final V4ConversationIdHeadersTunnel v4ConversationIdHeadersTunnel;
    private final SessionDetailsFactory sessionDetailsFactory;

    ClientContextImpl(
        AuthenticationManager authenticationManager,
        AuthorisationManager authorisationManager,
        TopicSelectorParser topicSelectorParser,
        TopicTree topicTree,
        V5TopicSelectorConverter v5TopicSelectorConverter,
        PeerSessionFactory<InternalClient> peerSessionFactory,
        StatisticsProvider statisticsFactory,
        TimeSource timeSource,
        ServerEventManager serverEventManager,
        ScheduledExecutorService backgroundExecutor,
        TopicDetailsManager topicDetailsManager,
        MessageQueueConfiguration messageQueueConfiguration,
        ClientAckManager clientAckManager,
        LicenceChecks licenceChecks,
        Subscriber.Factory subscriberFactory,
        ClientFragmentedMessageSender.Factory fragmentedMessageSenderFactory,
        ControlRegistry controlRegistry,
        StickyLoadBalancerPool<SessionId, Object, PeerSession> controlLoadBalancerPool,
        CloseLogger closeLogger,
        ConnectionHandler completeConnection,
        SessionDetailsNotifier sessionDetailsNotifier,
        V4ConversationIdHeadersTunnel v4ConversationIdHeadersTunnel,
        GeoIPManager geoIPManager,
        WhoIs whoIs,
        SessionDetailsFactory sessionDetailsFactory) {

        this.authorisationManager = authorisationManager;
        this.topicSelectorParser = topicSelectorParser;
        this.topicTree = topicTree;
        this.v5TopicSelectorConverter = v5TopicSelectorConverter;
        this.peerSessionFactory = peerSessionFactory;
        this.statisticsFactory = statisticsFactory;
        this.timeSource = timeSource;
        this.serverEventManager = serverEventManager;
        this.backgroundExecutor = backgroundExecutor;
        this.topicDetailsManager = topicDetailsManager;
        this.messageQueueConfiguration = messageQueueConfiguration;
        this.clientAckManager = clientAckManager;
        this.licenceChecks = licenceChecks;
        this.subscriberFactory = subscriberFactory;
        this.fragmentedMessageSenderFactory = fragmentedMessageSenderFactory;
        this.sessionDetailsNotifier = sessionDetailsNotifier;
        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.closeLogger = closeLogger;
        this.v4ConversationIdHeadersTunnel = v4ConversationIdHeadersTunnel;
        this.sessionDetailsFactory = sessionDetailsFactory;

        // The selector resolver needs the concrete tree, so topicTree must be a TopicTreeImpl. Any
        // other TopicTree makes this constructor throw ClassCastException.
        topicSelectorResolver = new TopicSelectorResolverImpl((TopicTreeImpl) topicTree);

        // One PlasticManager, using the context class loader, generates the proxy for every chain
        // built below.
        PlasticManager pm = PlasticManager
            .withContextClassLoader()
            .create();

        // Elements run in the order listed, each getting the rest of the chain as next. The
        // supplied completeConnection is last, so it is reached only through the licence,
        // reconnection, lookup and authentication steps before it. Reordering changes which of
        // them a connection must get past.
        connectionHandler = ChainBuilder
            .create(ConnectionHandler.class, pm)
            .chain(
                new ConnectionLicenceChecks(licenceChecks),
                new ValidateReconnection(),
                new GeoIpLookup(geoIPManager),
                new WhoIsLookup(whoIs),
                new AuthenticateConnection(authenticationManager, sessionDetailsFactory),
                completeConnection
            );

        // CompleteChangePrincipal is last and does not call next, so the principal is applied only
        // after both validators before it have passed the request on.
        changePrincipalValidator = ChainBuilder
            .create(ChangePrincipalValidator.class, pm)
            .chain(
                new ChangePrincipalValidatorImpl(authenticationManager),
                new V4ChangePrincipalValidator(authorisationManager),
                new CompleteChangePrincipal()
            );

        // Authorisation is first so that no topic source is consulted for a fetch it has not
        // passed on. The sources after it are tried in the order listed, with the publisher last.
        fetchHandler = ChainBuilder
            .create(FetchTopicHandler.class, pm)
            .chain(
                new FetchAuthorisationHandler(authorisationManager),
                new V4FetchHandlerFetchTopicHandler(),
                new TopicDataFetchTopicHandler(),
                new ControlInterceptorFetchTopicHandler(),
                new PublisherFetchTopicHandler()
            );

        // The statistics element is first, so it sees every send that reaches this chain,
        // including ones a later interceptor consumes.
        sendHandler = ChainBuilder
            .create(TopicSendHandler.class, pm)
            .chain(
                new InboundStatisticsTopicSendHandler(topicTree),
                new ControlInterceptorTopicSendHandler(v5TopicSelectorConverter),
                new PublisherTopicSendHandler(topicTree)
            );

        // Selectors are authorised before they are stored and before they are resolved against the
        // topic tree. It uses the same resolver instance as the routing element of the
        // subscription chain.
        topicSelectorHandler = ChainBuilder
            .create(TopicSelectorHandler.class, pm)
            .chain(
                new AuthoriseSelectors(authorisationManager),
                new ClientImpl.StoreTopicSelections(),
                new TopicResolverHandler(
                    serverEventManager,
                    topicSelectorResolver
                )
            );

        // Authorisation runs ahead of the routing interceptor, and the client's subscription is
        // updated only at the end of the chain.
        subscriptionHandler = ChainBuilder
            .create(SubscriptionHandler.class, pm)
            .chain(
                new SubscriptionAuthorisationHandler(),
                new ControlInterceptorRoutingTopicHandler(
                    topicSelectorResolver,
                    topicSelectorParser
                ),
                new ClientImpl.UpdateSubscription()
            );

        // The manager ties the parser to both chains built above, so changes to either chain take
        // effect through it.
        subscriptionManager =
            new SubscriptionManagerImpl(
                topicSelectorParser,
                topicSelectorHandler,
                subscriptionHandler
            );

        // Control points are obtained once, at construction, and reused by every client of this
        // context. Only the queue-event one is a server control point; the others are per topic.
        queueEventControlPoint =
            controlRegistry.ensureServerControlPoint(StandardServices.QUEUE_EVENT_HANDLER);
        stateProviderControlPoint =
            controlRegistry.ensureTopicControlPoints(StandardServices.STATE_PROVIDER);
        missingTopicControlPoint =
            controlRegistry.ensureTopicControlPoints(StandardServices.MISSING_TOPIC);
        clientSendControlPoint =
            controlRegistry.ensureTopicControlPoints(StandardServices.SEND_RECEIVER);
        routingSubscribeControlPoint =
            controlRegistry.ensureTopicControlPoints(StandardServices.ROUTING_SUBSCRIBE_CONTROL);
    }

    @Override
    public AuthorisationManager getAuthorisationManager() {
        return authorisationManager;
    }

    @Override
    public TopicSelectorParser getTopicSelectorParser() {
        return topicSelectorParser;
    }

    @Override
    public TopicTree getTopicTree() {
        return topicTree;
    }

    @Override
    public V5TopicSelectorConverter getV5TopicSelectorConverter() {
        return v5TopicSelectorConverter;
    }

    @Override
    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    @Override
    public ChangePrincipalValidator getChangePrincipalValidator() {
        return changePrincipalValidator;
    }

    @Override
    public TopicSendHandler getSendHandler() {
        return sendHandler;
    }

    @Override
    public FetchTopicHandler getFetchHandler() {
        return fetchHandler;
    }

    @Override
    public TopicSelectorHandler getSelectorHandler() {
        return topicSelectorHandler;
    }

    @Override
    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    @Override
    public PeerSessionFactory<InternalClient> getPeerSessionFactory() {
        return peerSessionFactory;
    }

    @Override
    public StatisticsProvider getStatisticsFactory() {
        return statisticsFactory;
    }

    @Override
    public TimeSource getTimeSource() {
        return timeSource;
    }

    @Override
    public TopicDetailsManager getTopicDetailsManager() {
        return topicDetailsManager;
    }

    @Override
    public ClientAckManager getClientAckManager() {
        return clientAckManager;
    }

    @Override
    public LicenceChecks getLicenceChecks() {
        return licenceChecks;
    }

    @Override
    public MessageQueueConfiguration getMessageQueueConfiguration() {
        return messageQueueConfiguration;
    }

    @Override
    public ClientFragmentedMessageSender.Factory getFragmentedSenderFactory() {
        return fragmentedMessageSenderFactory;
    }

    @Override
    public Subscriber.Factory getSubscriberFactory() {
        return subscriberFactory;
    }

    @Override
    public ServerEventManager getServerEventManager() {
        return serverEventManager;
    }

    @Override
    public ScheduledExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /**
     * The pool is keyed by session ID and control point, so each session gets its own balancing
     * strategy per control point. A server control point takes no topic path, hence getReference
     * rather than findReference.
     */
    @Override
    public ServiceReference<QueueEventRequest, Void> getQueueEventControlService(InternalClient internalClient) {
        final LoadBalancingStrategy<PeerSession> loadBalancer =
            controlLoadBalancerPool.get(internalClient.getSessionId(), queueEventControlPoint);
        return queueEventControlPoint.getReference(loadBalancer);
    }

    /**
     * Same per-session strategy lookup as above, but the reference is found for the given topic
     * path.
     */
    @Override
    public ServiceReference<StateProviderRequest, Content> getStateProviderControlService(
        InternalClient client,
        String topicPath) {
        final LoadBalancingStrategy<PeerSession> loadBalancer =
            controlLoadBalancerPool.get(client.getSessionId(), stateProviderControlPoint);
        return stateProviderControlPoint.findReference(loadBalancer, topicPath);
    }

    @Override
    public ServiceReference<MissingTopicRequest, Void> getMissingTopicControlService(
        InternalClient client,
        String topicPath) {
        final LoadBalancingStrategy<PeerSession> loadBalancer =
            controlLoadBalancerPool.get(client.getSessionId(), missingTopicControlPoint);
        return missingTopicControlPoint.findReference(loadBalancer, topicPath);
    }

    @Override
    public ServiceReference<ClientSendRequest, Void> getClientSendControlService(
        InternalClient client,
        String topicPath) {
        final LoadBalancingStrategy<PeerSession> loadBalancer =
            controlLoadBalancerPool.get(client.getSessionId(), clientSendControlPoint);
        return clientSendControlPoint.findReference(loadBalancer, topicPath);
    }

    /**
     * Unlike the other control lookups, this returns the chosen binding itself rather than a
     * service reference.
     */
    @Override
    public ControlRegistry.Binding<RoutingSubscriptionControlRequest, Void> getRoutingSubscriptionControlBinding(
        InternalClient client,
        String topicPath) {
        final LoadBalancingStrategy<PeerSession> loadBalancer =
            controlLoadBalancerPool.get(client.getSessionId(), routingSubscribeControlPoint);
        return routingSubscribeControlPoint.chooseBinding(loadBalancer, topicPath);
    }

    @Override
    public CloseLogger getCloseLogger() {
        return closeLogger;
    }

    /**
     * Terminal element of the change-principal chain. It never calls next, and it always reports
     * the change as accepted.
     */
    private class CompleteChangePrincipal implements ChangePrincipalValidator {
        @Override
        public void validateChangePrincipal(
            ChangePrincipalValidator next,
            ClientSession.ChangePrincipalResult result,
            ClientPackageInterface client,
            String newPrincipal,
            Credentials newCredentials) {

            // The principal and credentials are set before notification, so notifiers and the
            // event read the new values from the client.
            client.setPrincipal(newPrincipal, newCredentials);

            getSessionDetailsNotifier().onPrincipalChange(client);
            // The credentials event is built only when client listeners exist, which avoids an
            // allocation per change otherwise.
            if (serverEventManager.hasClientListeners()) {
                serverEventManager.notify(new ClientCredentialsEvent(
                    client, client.getCredentials()));
            }
            // Acceptance is reported last, after the client and notifiers reflect the new
            // principal.
            result.accepted();
        }
    }

    @Override
    public SessionDetailsNotifier getSessionDetailsNotifier() {
        return sessionDetailsNotifier;
    }

    @Override
    public V4ConversationIdHeadersTunnel getV4ConversationIdHeadersTunnel() {
        return v4ConversationIdHeadersTunnel;
    }

    @Override
    public SessionDetailsFactory getSessionDetailsFactory() {
        return sessionDetailsFactory;
    }
}
