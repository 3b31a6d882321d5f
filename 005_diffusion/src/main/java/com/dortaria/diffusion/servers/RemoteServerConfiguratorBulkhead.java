/*
 * Asks a RemoteServerConfigurator for a secondary server's configuration and keeps its failures
 * from escaping. A synchronous throw is turned into a failed future, and both that case and
 * asynchronous failures are logged with the configurator's class name and the server name. Each
 * request gets a new builder. A successful result passes through process, which fills a missing
 * part from the server definition's credentials or an empty property map.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryServer;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Wrapper around the {@link RemoteServerConfigurator} delegate to protect against exceptions originating from
 * within the delegate.
 *
 */
@Immutable
final class RemoteServerConfiguratorBulkhead implements RemoteServerConfigurationProvider {

    private static final Logger LOG = I18nLogger.getLogger(RemoteServerConfiguratorBulkhead.class);

    private final RemoteServerConfigurator theDelegate;
    private final String theDelegateClass;

    /**
     * Constructor.
     *
     * @param delegate to which calls will be delegated
     */
    RemoteServerConfiguratorBulkhead(RemoteServerConfigurator delegate) {
        theDelegate = delegate;
        // The simple class name is taken once, for log messages. A null delegate makes this throw
        // at construction.
        theDelegateClass = delegate.getClass().getSimpleName();
    }

    @Override
    public CompletableFuture<RemoteServerConfiguration> provide(SecondaryServer server) {
        final String serverName = server.getName();
        LOG.debug("Requesting configuration from {} for {}", theDelegateClass, serverName);

        // Catches Throwable so that anything requestConfiguration throws directly is returned as a
        // failed future instead of propagating out of provide.
        try {
            return theDelegate
                .requestConfiguration(server, new RemoteServerConfigurationBuilder())
                .thenApply(config -> process(server, config))
                .whenComplete((result, error) -> {
                    if (error != null) {
                        logError(serverName, error);
                    } else {
                        LOG.debug("Configuration returned from {} for {}", theDelegateClass, serverName);
                    }

                });
        } catch (Throwable ex) {
            logError(serverName, ex);
            // Callers therefore handle synchronous and asynchronous failures the same way, through
            // the future.
            return CompletableFutures.failedFuture(ex);
        }
    }

    private void logError(String serverName, Throwable ex) {
        LOG.error(
            "Call to remote server configurator {} for secondary server {} has failed.",
            theDelegateClass,
            serverName,
            ex);
    }

    /**
     * Processes the result from the delegate.
     *
     * @param server that will be configured.
     * @param config configuration.
     * @return the configuration to use.
     */
    private static RemoteServerConfiguration process(SecondaryServer server, RemoteServerConfiguration config) {

        final Credentials credentials = config.getCredentials();
        final Map<String, String> sessionProperties = config.getSessionProperties();

        // Example: credentials C with null properties give a new configuration holding C and an
        // empty map. Null credentials with properties P give the definition's credentials and P.
        // When both are present, the delegate's object is returned unchanged.
        if (null == credentials || null == sessionProperties) {
            return new RemoteServerConfigurationImpl(
                null == credentials ? ((RemoteServerDefinition)server).getCredentials() : credentials,
                null == sessionProperties ? Collections.emptyMap() : sessionProperties);
        } else {
            return config;
        }
    }
}
