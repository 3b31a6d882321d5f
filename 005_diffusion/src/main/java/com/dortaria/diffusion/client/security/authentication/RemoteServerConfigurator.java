package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Implemented to support per remote server configuration.
 */
public interface RemoteServerConfigurator {

    /**
     * Request a configuration for the given remote server.
     *
     * @param remoteServer  the remote server.
     * @param configBuilder the structure to store configuration.
     * @return              {@code CompletableFuture} that will be completed
     *                      with the configured {@code RemoteServerConfiguration}
     *                      when it is available.
     */
    CompletableFuture<RemoteServerConfiguration> requestConfiguration(
        RemoteServers.SecondaryServer remoteServer,
        RemoteServerConfiguration.Builder configBuilder);

    /**
     * The per remote server configuration.
     */
    interface RemoteServerConfiguration {

        /**
         * @return the {@code Credentials} with which to authenticate
         *         the {@code RemoteServer} session.
         */
        Credentials getCredentials();

        /**
         * @return the map of properties to be associated with
         *         the remote server session.
         */
        Map<String, String> getSessionProperties();

        /**
         * A builder for configuring remote server connections.
         */
        interface Builder {
            /**
             * @param credentials the {@code Credentials} with which to
             *                    authenticate the {@code RemoteServer} session.
             * @return            the builder.
             */
            Builder credentials(Credentials credentials);

            /**
             * @param property    the property to be set.
             * @param value       the value of the property.
             * @return            the builder.
             */
            Builder sessionProperty(String property, String value);

            /**
             * @param properties  the map of properties to be set.
             * @return            the builder.
             */
            Builder sessionProperties(Map<String, String> properties);

            /**
             * @return the built {@code RemoteServerConfiguration}.
             */
            RemoteServerConfiguration build();
        }
    }

}
