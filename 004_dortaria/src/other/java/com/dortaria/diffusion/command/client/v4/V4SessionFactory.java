/*
 * Builds V4 protocol sessions from per-session attributes and from infrastructure handed in once
 * at construction. create resolves the server details, writes the session's maximum message size
 * into the shared configuration, attaches an HTTP proxy connector when one is configured, and
 * picks a reconnection strategy. It then makes a new conversation set, flow measurement and
 * outbound connection factory. It passes them, with the shared thread pools, serialisers and
 * configuration, to a new V4InternalSession. Every call reuses the collaborators stored by the
 * constructor, while the conversation set, flow measurement, proxy negotiators and connection
 * factory are new for each call.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.DelayedReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.ImmediateAbortReconnectionStrategy;
import com.dortaria.diffusion.command.serialisers.SerialiserVersionLookup;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactoryImpl;
import com.dortaria.diffusion.comms.connection.OutboundSelectors;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.messagequeue.NonConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.proxy.HTTPProxyNegotiator;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.v4.adapters.Protocol4ServiceMessageInterceptor;

import java.util.List;

/**
 * A factory for creating sessions using the V4 protocol.
 */
@SuppressWarnings("CheckReturnValue")
public class V4SessionFactory implements InternalSessionFactory {

    private final CommonThreadPools threadPools;

    private final SerialiserVersionLookup serialiserLookup;

    private final SerialisationContext serialisers;

    private final ConversationSetFactory conversationSetFactory;

    private final FlowControlBuilder flowControlBuilder;

    private final MultiplexerSource<Multiplexer> multiplexerSource;

    /**
     * Shared and mutable: each create call writes that session's maximum message size into it.
     */
    private final RootConfig clientConfiguration;

    private final ServerDetailsFactory serverDetailsFactory;

    /**
     * One non-conflating queue factory is made with this factory and handed to the connection
     * factory of every session it creates.
     */
    private final OutboundMessageQueueFactory messageQueueFactory =
            new NonConflatingMessageQueueFactory();

    private final OutboundSelectors selectors;

    private final DirectByteBufferPool inputBufferPool;

    /**
     * Constructor.
     * @param threadPools required
     * @param serialiserLookup     required
     * @param serialisers      required
     * @param conversationSetFactory required
     * @param flowControlBuilder     required
     * @param multiplexerSource      required
     * @param selectors required
     * @param clientConfiguration required
     * @param inputBufferPool required
     */
    public V4SessionFactory(
            CommonThreadPools threadPools,
            SerialiserVersionLookup serialiserLookup,
            SerialisationContext serialisers,
            ConversationSetFactory conversationSetFactory,
            FlowControlBuilder flowControlBuilder,
            MultiplexerSource<Multiplexer> multiplexerSource,
            OutboundSelectors selectors,
            RootConfig clientConfiguration,
            DirectByteBufferPool inputBufferPool) {

        // The constructor only stores its collaborators and checks none of them for null.
        this.threadPools = threadPools;
        this.serialiserLookup = serialiserLookup;
        this.serialisers = serialisers;
        this.conversationSetFactory = conversationSetFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.multiplexerSource = multiplexerSource;
        this.clientConfiguration = clientConfiguration;
        this.selectors = selectors;
        this.inputBufferPool = inputBufferPool;
        // The size is passed as a value, so a later create that sets a new size on the
        // configuration does not change what this factory received.
        this.serverDetailsFactory =
                new ServerDetailsFactory(clientConfiguration.getMaximumMessageSize());
    }

    @Override
    public InternalSession create(
            SessionAttributes sessionAttributes,
            MutableServiceRegistry serviceRegistry,
            SessionActivityMonitor sessionActivityMonitor,
            TopicRouting topicRouting,
            CascadeEventListener cascadeEventListener) {
        // Server details are resolved before the size is updated below, so they come from the
        // factory built with the construction-time size.
        final List<InternalServerDetails> serverDetailsList = serverDetailsFactory.create(sessionAttributes);

        // set maximum message size
        try {
            // This must run before the connection factory is built, because that step reads the
            // maximum message size back from this configuration.
            clientConfiguration.setMaximumMessageSize(sessionAttributes.getMaximumMessageSize());
        }
        catch (ConfigException ex) {
            // Turns the checked ConfigException into an unchecked IllegalArgumentException and
            // keeps the cause, so callers of create see an invalid size as a bad argument.
            throw new IllegalArgumentException("Invalid maximum message size", ex);
        }

        // set proxy connector
        final String proxyHost = sessionAttributes.getHttpProxyHost();
        final int proxyPort = sessionAttributes.getHttpProxyPort();
        // A proxy is used only when a host is set and the port is zero or more; a null host or a
        // negative port leaves the server details without a proxy connector.
        if (null != proxyHost && proxyPort >= 0) {
            // One challenge handler is created per session, and every proxy negotiator below
            // shares it.
            final HTTPProxyAuthentication.ChallengeHandler handler =
                    sessionAttributes.getHttpProxyAuth().createHandler(sessionAttributes);
            // Each server gets its own negotiator, and all of them point at the same proxy host
            // and port.
            for (InternalServerDetails details : serverDetailsList) {
                details.setProxyConnector(new HTTPProxyNegotiator(
                        proxyHost, proxyPort, handler,
                        2000,
                        32768,
                        32768
                ).asProxyConnector());
            }
        }

        // set reconnection behaviour
        final int reconnectDelay = sessionAttributes.getReconnectionTimeout();
        final ReconnectionStrategy configuredStrategy = sessionAttributes.getReconnectionStrategy();
        final ReconnectionStrategy reconnectionStrategy;

        // A strategy set in the attributes takes precedence, whatever the reconnection timeout.
        if (null != configuredStrategy) {
            reconnectionStrategy = configuredStrategy;
        }
        else {
            // Example: with no configured strategy, a timeout of 5000 picks the delayed strategy
            // on the shared thread pools, while 0 or any negative value picks immediate abort.
            if (reconnectDelay > 0) {
                reconnectionStrategy = new DelayedReconnectionStrategy(threadPools);
            }
            else {
                reconnectionStrategy = new ImmediateAbortReconnectionStrategy();
            }
        }

        // create conversation set
        final SessionConversationSetFactory sessionConversationSetFactory =
                new SessionConversationSetFactory(conversationSetFactory, new ConversationIdGenerator());

        // This set belongs to this session alone, and the new ConversationIdGenerator above gives
        // each session its own id generator.
        final ConversationSet conversationSet =
                sessionConversationSetFactory.newConversationSet();

        // flow control
        final int maximumQueueSize = sessionAttributes.getMaximumQueueSize();
        // The same maximumQueueSize bounds both this flow measurement and the outbound queue
        // configuration passed to V4InternalSession, so the two limits always match.
        final ConversationSetFlowMeasurement conversationSetFlowMeasurement =
                new ConversationSetFlowMeasurement(conversationSet, maximumQueueSize);
        // Combines the shared builder with this session's measurement, and only this session's
        // connection factory receives the result.
        final FlowControlBuilder sessionFlowControlBuilder =
                flowControlBuilder.with(conversationSetFlowMeasurement);

        // outbound connection factory
        final OutboundConnectionFactory connectionFactory =
                OutboundConnectionFactoryImpl.createOutboundConnectionFactory(
                        clientConfiguration.getMaximumMessageSize(),
                        selectors,
                        multiplexerSource,
                        messageQueueFactory,
                        sessionFlowControlBuilder,
                        clientConfiguration.getTimeouts(),
                        inputBufferPool,
                        threadPools.getInboundThreadPool(),
                        new Protocol4ServiceMessageInterceptor()
                );

        // The session receives both the conversation set factory and the set it made. It also
        // receives the reconnection timeout, even when a configured strategy was chosen.
        return new V4InternalSession(
                connectionFactory,
                threadPools,
                serialiserLookup,
                serialisers,
                sessionConversationSetFactory,
                conversationSet,
                conversationSetFlowMeasurement,
                serviceRegistry,
                OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION.withMaximumQueueSize(maximumQueueSize),
                serverDetailsList,
                reconnectionStrategy,
                reconnectDelay,
                sessionAttributes.getRecoveryBufferSize(),
                sessionActivityMonitor,
                topicRouting,
                cascadeEventListener
        );
    }
}
