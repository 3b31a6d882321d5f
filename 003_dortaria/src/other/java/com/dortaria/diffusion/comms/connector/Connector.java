package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.command.services.v4.V4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.eventpublisher.EventPublishers;
import com.dortaria.diffusion.io.nio.NIOConnector;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.webserver.WebServer;

import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/**
 * This interface provides the information for connector instances. A connector is the NIO connector - a server socket
 * listening for connections to make - together with all the handling that will make connections or deal with connection
 * requests.
 */
public interface Connector extends NIOConnector {

    /**
     * Does this connector handle non-SSL connections?
     *
     * @return {@code true} if this connector handles non SSL connections.
     */
    boolean handlesNonSSL();

    /**
     * Does this connector handle connections?
     *
     * @return {@code true} if this connector handles connections
     */
    boolean handlesConnections();

    /**
     * Returns whether to warn or not on receipt of a connection of the given type.
     * If this connector is configured to deliberately not receive such connections, then it may log a warning or not.
     *
     * @param connectionInfo information about the connection
     * @return flag indicating whether to warn or not
     */
    boolean warnIfConnectionNotHandled(ConnectionInfo connectionInfo);

    /**
     * @return the SSLContext for this connector.
     */
    SSLContext getSSLContext();

    /**
     * @return the request handler for handling policy requests issued from this connector's peer.
     */
    PolicyRequestHandler getPolicyRequestHandler();

    /**
     * @return a reference to the thread local buffers.
     */
    ThreadLocalBuffers getThreadLocalOutputBuffers();

    /**
     * Attempt to log a message with the inet address resolved with the name, otherwise just the name
     * will be logged.
     *
     * @param messageKey    the message key
     * @param address       address to be logged from
     */
    void logWithResolvedAddressAndName(String messageKey, InetAddress address);

    /**
     * @return a reference to the web server
     */
    WebServer getWebServer();

    /**
     * @return a reference to the connector configuration
     */
    ConnectorConfig getConfig();

    /**
     * @return a reference to the client manager.
     */
    ClientManager getClientManager();

    /**
     * @return a reference to the event publishers.
     */
    EventPublishers getEventPublishers();

    /**
     * @return a reference to the credentials tunnel
     */
    V4CredentialsTunnel getCredentialsTunnel();
}
