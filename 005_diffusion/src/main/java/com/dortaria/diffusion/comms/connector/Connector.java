package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.io.nio.NIOConnector;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.webserver.WebServer;

import javax.net.ssl.SSLContext;

/**
 * Provides an interface to a server connector
 *
 */
public interface Connector extends NIOConnector {

    /**
     * @return the connector's configuration
     */
    ConnectorConfig getConfig();

    /**
     * @return the buffer size to use for connector output.
     */
    int getOutputBufferSize();

    /**
     * @return the web server serving the connector.
     */
    WebServer getWebServer();

    /**
     * @return the client manager
     */
    ClientManager getClientManager();

    /**
     * @return an SSLContext appropriate to the connector's configuration.
     */
    SSLContext getSSLContext();

    /**
     * @return {@code true} if this connector handles non-SSL connections.
     */
    boolean handlesNonSSL();

    /**
     * @return the current timeouts configuration object.
     */
    TimeoutsConfig getTimeoutsConfig();

    /**
     * @return {@code true} when the connector is waiting for cluster configuration before it finishes starting.
     */
    boolean isAwaitingClusterConfiguration();

    /**
     * @return The inbound thread pool.
     */
    ExecutionPool getInboundThreadPool();

    /**
     * @return The configured listen port number.
     */
    int getListenPort();
}
