package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.InternalRetryPolicy;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.util.concurrent.ScheduledExecutorService;

/**
 * An extended session factory that allows the protocol version to be set. This
 * is not part of the public API.
 */
public interface ExtendedSessionFactory extends SessionFactory {

    /**
     * @param version the requested protocol version.
     * @return the configured {@link SessionFactory}
     */
    ExtendedSessionFactory requestedProtocol(ProtocolVersion version);

    /**
     * @param connectionType the initial connection type.
     * @return the configured {@link SessionFactory}
     */
    ExtendedSessionFactory requestedConnectionType(
        InternalConnectionType connectionType);

    /**
     * @param retryPolicy the initial connection retry policy.
     * @return the configured {@link SessionFactory}
     */
    ExtendedSessionFactory initialRetryPolicy(InternalRetryPolicy retryPolicy);

    /**
     * @param serverUUID the UUID of the server that opens the session
     * @return the configured {@link SessionFactory}
     */
    ExtendedSessionFactory serverUUID(String serverUUID);

    /**
     * @return the thread-pool used by the factory for any internal processing.
     */
    ScheduledExecutorService backgroundThreadPool();

    /**
     * Opens a reverse outbound session on which the client is the server.
     * @param url URL of the server
     * @param channel channel connected to server
     * @return A {@link Session}
     * @throws SessionEstablishmentException If a problem occurs on the server
     * during the connection
     * @throws IllegalStateException If the client factory has been closed
     * @throws AuthenticationException If the session could not be
     * authenticated
     */
    Session openReverse(final String url, final NetworkChannel channel)
        throws
        IllegalStateException,
        SessionEstablishmentException,
        AuthenticationException;

}
