/*
 * Builds one V4InternalSession per call to create, combining per-session settings read from
 * SessionAttributes with infrastructure injected once through the constructor. create resolves the
 * server list, attaches an HTTP proxy negotiator to every server when a proxy is configured, and
 * picks a reconnection strategy. It then builds a fresh conversation set and flow measurement for
 * the session and wires that measurement into a new outbound connection factory. The injected
 * collaborators and the single message queue factory are shared by every session this factory
 * creates, while the conversation set, flow measurement and connection factory are new on each
 * call.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.DefaultReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.ImmediateAbortReconnectionStrategy;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.CascadeDriver;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactoryImpl;
import com.dortaria.diffusion.comms.connection.ReverseSecondaryConnector;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactoryImpl;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.proxy.HTTPProxyNegotiator;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.List;

/**
 * @see InternalSessionFactory
 */
public class V4SessionFactory implements InternalSessionFactory {

    /**
     * These collaborators come from the constructor and are reused, unchanged, by every session
     * built in create.
     */
    private final CommonThreadPools threadPools;
    private final ServiceDefinitionRegistry serviceDefinitions;
    private final SerialisationContext serialisers;
    private final ConversationSetFactory conversationSetFactory;
    private final FlowControlBuilder flowControlBuilder;
    private final MultiplexerSource<Multiplexer> multiplexerSource;
    /**
     * Created once per factory, so every connection factory made in create shares this one queue
     * factory instance.
     */
    private final ClientOutboundMessageQueueFactory messageQueueFactory =
        new ClientOutboundMessageQueueFactoryImpl();

    private final NetworkContextPool networkContexts;
    private final CascadeDriver cascadeDriver;
    private final ReverseSecondaryConnector reverseSecondaryConnector;


    /**
     * General purpose constructor.
     *
     * @param threadPools {@link CommonThreadPools}
     * @param serviceDefinitions service definition registry
     * @param serialisers serialisation context
     * @param conversationSetFactory conversation set factory
     * @param flowControlBuilder flow control builder.
     * @param multiplexerSource multiplexer source
     * @param networkContexts the network contexts
     * @param cascadeDriver cascade connection driver.
     * @param reverseSecondaryConnector the reverse secondary connector.
     */
    public V4SessionFactory(
        CommonThreadPools threadPools,
        ServiceDefinitionRegistry serviceDefinitions,
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        FlowControlBuilder flowControlBuilder,
        MultiplexerSource<Multiplexer> multiplexerSource,
        NetworkContextPool networkContexts,
        CascadeDriver cascadeDriver,
        ReverseSecondaryConnector reverseSecondaryConnector) {

        // Arguments are stored exactly as given, with no null checks, so a missing collaborator
        // only fails later when create uses it.
        this.threadPools = threadPools;
        this.serviceDefinitions = serviceDefinitions;
        this.serialisers = serialisers;
        this.conversationSetFactory = conversationSetFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.multiplexerSource = multiplexerSource;
        this.networkContexts = networkContexts;
        this.cascadeDriver = cascadeDriver;
        this.reverseSecondaryConnector = reverseSecondaryConnector;
    }

    /**
     * Each call returns a new session with its own conversation set, flow measurement and
     * connection factory, so sessions do not share conversation or flow state.
     */
    @Override
    public InternalSession create(
        SessionAttributes sessionAttributes,
        MutableServiceRegistry serviceRegistry,
        SessionActivityMonitor sessionActivityMonitor,
        TopicRouting topicRouting,
        ConnectionHandshakeEventListener cascadeEventListener) {

        // Every entry in this list may receive its own proxy negotiator below, and the same list
        // is handed to the session.
        List<ServerDetails> serverDetailsList = ServerDetailsFactory.create(sessionAttributes);

        // If the proxy details have been set, construct the negotiator and set it in
        // each of the server details.
        final String httpProxyHost = sessionAttributes.getHttpProxyHost();
        final int httpProxyPort = sessionAttributes.getHttpProxyPort();

        // The proxy is applied only when a host is set and the port is zero or more; for example,
        // host "proxy" with port -1 leaves the servers connecting directly.
        if (httpProxyHost != null && httpProxyPort >= 0) {
            // The challenge handler is created by the configured proxy authentication
            // from the session attributes
            final HTTPProxyAuthentication.ChallengeHandler challengeHandler =
                sessionAttributes.getHttpProxyAuth().createHandler(sessionAttributes);

            // Each server gets its own HTTPProxyNegotiator, but all of them share the single
            // challenge handler created above.
            for (ServerDetails serverDetails : serverDetailsList) {
                serverDetails.setProxyConnector(
                    new HTTPProxyNegotiator(
                        httpProxyHost,
                        httpProxyPort,
                        challengeHandler,
                        2000,
                        sessionAttributes.getOutputBufferSize(),
                        sessionAttributes.getInputBufferSize()));
            }
        }

        // The timeout is read once and serves two purposes: it chooses the fallback strategy below
        // and is passed on to the session.
        final int reconnectionTimeout = sessionAttributes.getReconnectionTimeout();
        ReconnectionStrategy reconnectionStrategy = sessionAttributes.getReconnectionStrategy();

        // A strategy set on the attributes always wins, and the timeout only matters when none is
        // set; for example, timeout 0 with no strategy gives ImmediateAbortReconnectionStrategy,
        // while timeout 5000 gives DefaultReconnectionStrategy on the shared thread pools.
        if (reconnectionStrategy == null) {
            if (reconnectionTimeout > 0) {
                reconnectionStrategy = new DefaultReconnectionStrategy(threadPools);
            }
            else {
                reconnectionStrategy = new ImmediateAbortReconnectionStrategy();
            }
        }

        // Create a conversation set for this particular session
        final SessionConversationSetFactory sessionConversationSetFactory = new SessionConversationSetFactory(
            conversationSetFactory,
            new ConversationIdGenerator());
        // Both the factory and the set it produces are passed to the session, so later
        // conversations draw on the same per-session ID generator.
        final ConversationSet conversations = sessionConversationSetFactory.newConversationSet();

        // create a flow measurement
        int maximumQueueSize = sessionAttributes.getMaximumQueueSize();
        // The measurement is bound to this session's conversations and is given both to the flow
        // control builder and to the session. The same maximumQueueSize also caps the outbound
        // queue configuration, so both limits stay in step.
        final ConversationSetFlowMeasurement conversationFlowMeasurement =
            new ConversationSetFlowMeasurement(conversations, maximumQueueSize);

        // Create the connection factory
        final OutboundConnectionFactory connectionFactory =
            OutboundConnectionFactoryImpl.createOutboundConnectionFactory(
                networkContexts,
                multiplexerSource,
                messageQueueFactory,
                flowControlBuilder.with(conversationFlowMeasurement),
                threadPools.getDefaultInboundThreadPool(),
                cascadeDriver,
                reverseSecondaryConnector,
                sessionAttributes.getMaximumMessageSize());

        // Create the new session
        return new V4InternalSession(
            connectionFactory,
            threadPools,
            serialisers,
            sessionConversationSetFactory,
            conversations,
            conversationFlowMeasurement,
            serviceRegistry,
            serviceDefinitions,
            OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION
                .withMaximumQueueSize(maximumQueueSize),
            serverDetailsList,
            reconnectionStrategy,
            reconnectionTimeout,
            sessionAttributes.getRecoveryBufferSize(),
            sessionActivityMonitor,
            topicRouting,
            cascadeEventListener);
    }
}
