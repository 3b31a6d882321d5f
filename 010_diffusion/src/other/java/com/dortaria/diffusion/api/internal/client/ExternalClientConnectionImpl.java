/*
 * Provides the server connection used by a client that opens its own connection to a server. The
 * constructor passes the superclass a connection type, chosen by whether the VM runs as an
 * introspector, and an outbound connection factory. That factory is built from the shared
 * ClassicClientSingletons resources plus the maximum message size and timeouts from the global
 * configuration. When a connection is lost, failover is tried only if the connection details
 * enable auto failover. The session identity, when present, is used both in the string form and as
 * the client ID.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactoryImpl;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.messagequeue.NonConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;

import org.slf4j.Logger;

/**
 * Implementation of {@link ExternalClientConnection} for client originated
 * connections
 */
public final class ExternalClientConnectionImpl extends ServerConnectionImpl {
    private static final Logger LOG = I18nLogger.getLogger(ExternalClientConnectionImpl.class);
    /**
     * Queue configuration for messages destined for this outbound connection
     */
    private final OutboundQueueConfiguration queueConfiguration;

    /**
     * Constructor.
     */
    public ExternalClientConnectionImpl(final ExternalClientConnection connectionHandle,
                                        final ServerConnectionListener listener,
                                        final ConnectionDetails connectionDetails,
                                        final ConnectionCapabilities capabilities,
                                        final OutboundQueueConfiguration queueConfiguration,
                                        final FlowControlBuilder flowControlBuilder) {
        // Only static helpers can run before the superclass constructor, which is why
        // connectionType and newConnectionFactory are static.
        super(listener,
              connectionType(),
              capabilities,
              connectionHandle,
              newConnectionFactory(flowControlBuilder));
        this.queueConfiguration = queueConfiguration;
        // Stored after the super call; doHandleLostConnection later reads these details to decide
        // whether to fail over.
        setConnectionDetails(connectionDetails);
    }

    private static InternalConnectionType connectionType() {
        // For example, an introspector VM yields INTROSPECTOR_CLIENT, and any other VM yields
        // JAVA_CLIENT.
        return DiffusionVM.INSTANCE.isIntrospector() ? InternalConnectionType.INTROSPECTOR_CLIENT
                : InternalConnectionType.JAVA_CLIENT;
    }

    /**
     * @return the factory to create new server connections
     */
    private static OutboundConnectionFactory newConnectionFactory(final FlowControlBuilder flowControlBuilder) {
        // The first use of INSTANCE builds and starts the shared pools, and each later connection
        // reuses the same ones.
        final ClassicClientSingletons singletons = ClassicClientSingletons.INSTANCE;
        // A new factory is built per connection, but the selectors, multiplexer source, buffer
        // pool and inbound pool passed in are the shared singletons.
        return OutboundConnectionFactoryImpl.createOutboundConnectionFactory(
            ConfigManager.getConfig().getMaximumMessageSize(),
            singletons.getReadSelectors(),
            singletons.getMultiplexerSource(),
            new NonConflatingMessageQueueFactory(),
            flowControlBuilder,
            ConfigManager.getConfig().getTimeouts(),
            singletons.getInputBufferPool(),
            singletons.getInboundThreadPool(),
            MessageParser.NULL_SERVICE_MESSAGE_INTERCEPTOR);
    }

    @Override
    public boolean doHandleLostConnection() {
        // Returns true only when auto failover is enabled and both calls complete; otherwise it
        // returns false.
        if (getConnectionDetails().isAutoFailover()) {
            try {
                // Priority listeners are removed before failover starts; if either call throws,
                // the exception is logged and false is returned.
                removePriorityListeners();
                failover();
                return true;
            } catch (final Exception ex) {
                LOG.warn("API_CLIENT_AUTO_FAILOVER_FAILED", ex);
            }
        }

        return false;
    }

    @Override
    public MessageSourceType getMessageSourceType() {
        return MessageSourceType.SERVER;
    }

    @Override
    public String toString() {
        String name = getName();

        // The name falls back to "Unknown" so the string is never built from null.
        if (name == null) {
            name = "Unknown";
        }

        final StringBuilder sb = new StringBuilder(name);

        // For example, a connection named "c1" with an identity prints as "c1(" plus the identity
        // plus ")"; with no identity it prints just "c1".
        final SessionIdentity identity = getIdentity();
        if (identity != null) {
            sb.append('(').append(identity).append(')');
        }

        return sb.toString();
    }

    @Override
    public String getClientID() {
        final SessionIdentity identity = getIdentity();
        // Null until an identity is set; otherwise the identity's string form.
        return identity == null ? null : identity.toString();
    }

    @Override
    protected OutboundQueueConfiguration getQueueConfiguration() {
        // Returns the queue configuration passed to the constructor, unchanged.
        return queueConfiguration;
    }
}
