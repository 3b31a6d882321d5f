package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryServer;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration;

import java.util.concurrent.CompletableFuture;

/**
 * Provides configuration for connections to {@link SecondaryServer}s.
 *
  */
interface RemoteServerConfigurationProvider {

    /**
     * Configuration for connection to the specified remote server.
     *
     * @param server to be connected to
     * @return configuration, never returned as null
     */
    CompletableFuture<RemoteServerConfiguration> provide(SecondaryServer server);
}
