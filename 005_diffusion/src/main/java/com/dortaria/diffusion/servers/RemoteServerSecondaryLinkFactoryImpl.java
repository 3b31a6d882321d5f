/*
 * Builds secondary server links, choosing an initiator or an acceptor link from the server's type.
 * The constructor derives one base session factory for each role from the injected factory and
 * picks the configuration provider once. create applies the principal and the connection options
 * to the chosen base factory. Initiators also get reconnection settings and a retry delay;
 * acceptors get the SSL context from the static supplier when it provides one.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Standard implementation of {@link RemoteServerSecondaryLinkFactory}.
 */
@Immutable
public final class RemoteServerSecondaryLinkFactoryImpl implements RemoteServerSecondaryLinkFactory {

    private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryLinkFactoryImpl.class);

    /**
     * Takes the credentials from the definition and gives empty session properties, so the links
     * apply no extra properties. It assumes that the server it is given is a
     * RemoteServerDefinition.
     */
    private static final RemoteServerConfigurationProvider DEFAULT_CONFIGURATION_PROVIDER = (server) ->
        CompletableFuture.completedFuture(new RemoteServerConfigurationImpl(
            ((RemoteServerDefinition) server).getCredentials(), new HashMap<>()));

    /**
     * Static and shared by every factory instance; the default supplies null, so acceptors get no
     * SSL context. A change only affects links created after it.
     */
    private static volatile Supplier<SSLContext> sslContextFactory = () -> null;

    /**
     * Set a Supplier for SSLContext of the server, in order to enable SSL connection with remote server.
     */
    public static void setSSLContextFactory(Supplier<SSLContext> factory) {
        sslContextFactory = factory;
    }

    private final ExtendedSessionFactory theInitiatorSessionFactory;
    private final ExtendedSessionFactory theAcceptorSessionFactory;
    private final ScheduledExecutorService theExecutorService;
    private final LicenceQuery theLicence;
    private final RemoteServerConfigurationProvider theConfigurationProvider;
    private final ServerTopicSelectorParser theTopicSelectorParser;

    RemoteServerSecondaryLinkFactoryImpl(
        ExtendedSessionFactory sessionFactory,
        ScheduledExecutorService executorService,
        LicenceQuery licence,
        ApplicationContainer applicationContainer,
        ServerTopicSelectorParser topicSelectorParser) {

        // Initiators request a WEBSOCKET_SERVER_CLIENT connection.
        theInitiatorSessionFactory = sessionFactory
            .requestedConnectionType(InternalConnectionType.WEBSOCKET_SERVER_CLIENT);

        // Acceptors use a reverse-client connection with transport security, and with the
        // reconnection timeout set to -1. The cast is needed because the builder methods return
        // SessionFactory.
        theAcceptorSessionFactory = (ExtendedSessionFactory)sessionFactory
            .requestedConnectionType(InternalConnectionType.WEBSOCKET_REVERSE_CLIENT)
            .reconnectionTimeout(-1)
            .secureTransport(true);

        theExecutorService = executorService;
        theLicence = licence;

        // Use the configured configurator if one is set, otherwise the default provider
        RemoteServerConfigurationProvider configProvider = DEFAULT_CONFIGURATION_PROVIDER;
        // If the property names a class, it is created through the application container and
        // wrapped in a bulkhead. If instantiation fails, the error is logged and the default
        // provider is kept, so construction still succeeds.
        String configuratorClassName = ConfigurationUtils.getSystemProperty(REMOTE_SERVER_CONFIGURATOR_PROPERTY);
        if (configuratorClassName != null) {
            try {
                configProvider = new RemoteServerConfiguratorBulkhead(
                    applicationContainer.instantiate(RemoteServerConfigurator.class, configuratorClassName));
            } catch (InstantiateInstanceException ex) {
                LOG.error("Unable to instantiate remote server configurator {}", configuratorClassName, ex);
            }
        }
        theConfigurationProvider = configProvider;
        theTopicSelectorParser = topicSelectorParser;
    }

    @Override
    public RemoteServerSecondaryLink create(RemoteServerDefinition remoteServer) {
        final RemoteServers.SecondaryServer secondaryServer = remoteServer;
        final SessionFactory sessionFactory;
        // Any type other than SECONDARY_INITIATOR is treated as an acceptor.
        if (secondaryServer.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
            sessionFactory = theInitiatorSessionFactory;
        } else {
            sessionFactory = theAcceptorSessionFactory;
        }

        final Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions =
            secondaryServer.getConnectionOptions();
        // Each option must be present as a numeric string: Integer.parseInt throws
        // NumberFormatException on a missing (null) or non-numeric value, and then no link is
        // created.
        SessionFactory configuredSessionFactory = sessionFactory
            .principal(secondaryServer.getPrincipal())
            .connectionTimeout(Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.CONNECTION_TIMEOUT)))
            .writeTimeout(Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.WRITE_TIMEOUT)))
            .inputBufferSize(Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.INPUT_BUFFER_SIZE)))
            .outputBufferSize(Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.OUTPUT_BUFFER_SIZE)))
            .maximumQueueSize(Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.MAXIMUM_QUEUE_SIZE)));

        if (secondaryServer.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
            // Only initiators set their own reconnection timeout; the acceptor base factory keeps
            // -1.
            int reconnectTimeout = Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RECONNECTION_TIMEOUT));
            configuredSessionFactory = configuredSessionFactory.reconnectionTimeout(reconnectTimeout);

            // The same delay is passed to the link's own retry scheduling and to the reconnection
            // strategy.
            int retryDelay = Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY));
            // The reconnection strategy and recovery buffer are added only for a positive timeout;
            // with a timeout of 0 the session factory gets neither.
            if (reconnectTimeout > 0) {
                configuredSessionFactory = configuredSessionFactory
                    .reconnectionStrategy(new RemoteServerReconnectionStrategy(theExecutorService, retryDelay))
                    .recoveryBufferSize(Integer.parseInt(
                        connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RECOVERY_BUFFER_SIZE)));
            }

            return new RemoteServerSecondaryInitiatorLink(
                remoteServer,
                (ExtendedSessionFactory)configuredSessionFactory,
                theExecutorService,
                retryDelay,
                theLicence,
                theConfigurationProvider,
                theTopicSelectorParser);
        } else {
            // The supplier is read when each acceptor link is created, not when the factory is
            // constructed.
            SSLContext sslContext = sslContextFactory.get();
            if (sslContext != null) {
                // Apply the server's SSL context, if one is supplied
                configuredSessionFactory = configuredSessionFactory.sslContext(sslContext);
            }
            return new RemoteServerSecondaryAcceptorLink(
                remoteServer,
                (ExtendedSessionFactory)configuredSessionFactory,
                theLicence,
                theConfigurationProvider,
                theTopicSelectorParser);
        }
    }

    /**
     * Exposes the provider chosen in the constructor, either the configured bulkhead or the
     * default.
     */
    RemoteServerConfigurationProvider getConfigurationProvider() {
        return theConfigurationProvider;
    }

}
