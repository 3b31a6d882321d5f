/*
 * Runs the secondary end of a link that the primary server connects into: an accepted reverse
 * connection channel is turned into a client session. acceptConnection closes any current session,
 * moves the link to CONNECTING and checks the licence for the configured primary host. It then
 * fetches the configuration asynchronously. completeConnection builds a session factory and opens
 * a reverse session over the channel, and sessionRegistered or sessionRegistrationFailed finish
 * the attempt once the remote registration completes. Link state lives in the base class,
 * theSession holds the current session, and check and listener registration report from that
 * state.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.impl.InternalRemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Class for managing the 'secondary' end of a secondary acceptor link.
 * <ul>
 * <li>It can have only one connection at any one time</li>
 * <li>Registers for reverse connections</li>
 * </ul>
 *
 */
@ThreadSafe
final class RemoteServerSecondaryAcceptorLink extends AbstractRemoteServerSecondaryLink implements ReverseConnectionAcceptor {
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryAcceptorLink.class);
    /**
     * Primary host name from the acceptor configuration; it serves as the primary identity, as the
     * subject of the licence check and failure reports, and as the host in the session URL.
     */
    private final String theHostName;
    /**
     * Volatile because acceptConnection and the asynchronous completion paths read and write it
     * without holding the object's lock.
     */
    private volatile Session theSession;

    /**
     * Constructor.
     *
     * @param secondaryAcceptor the {@link RemoteServers.SecondaryAcceptor} configuration
     * @param sessionFactory the {@link SessionFactory}
     * @param licence used for the licence check
     * @param configurationProvider the provider of the remote server configuration
     * @param topicSelectorParser the topic selector parser
     */
    RemoteServerSecondaryAcceptorLink(
        RemoteServers.SecondaryAcceptor secondaryAcceptor,
        ExtendedSessionFactory sessionFactory,
        LicenceQuery licence,
        RemoteServerConfigurationProvider configurationProvider,
        ServerTopicSelectorParser topicSelectorParser) {
        super(
            secondaryAcceptor,
            sessionFactory,
            licence,
            configurationProvider,
            topicSelectorParser);
        this.theHostName = secondaryAcceptor.getPrimaryHostName();
    }

    @Override
    String getPrimaryIdentity() {
        return theHostName;
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check() {
        // CONNECTED gives CHECK_CONNECTED and FAILED gives failedCheck(); any other state, such as
        // CONNECTING or CLOSED, reports CHECK_INACTIVE.
        final State state = getState();
        if (state == State.CONNECTED) {
            return CHECK_CONNECTED;
        }
        else if (state == State.FAILED) {
            return failedCheck();
        }
        return CHECK_INACTIVE;
    }

    @Override
    synchronized void onListenerRegistered(RemoteServerListener listener) {
        // A listener registered after the session is up is told about the live session straight
        // away, so it doesn't miss the connection.
        if (getState() == State.CONNECTED) {
            listener.onRemoteServerConnected(getServerName(), getSession());
        }
    }

    @Override
    public void unregisterListener(RemoteServerListener listener) {
        removeListener(listener);
    }

    @Override
    @GuardedBy("caller")
    void onDisconnected() {
        // Lost sessions are recorded as failures, so a later check reports failedCheck() rather
        // than inactive.
        setFailed("Session connection has been lost");
        notifyDisconnection();
    }

    @Override
    public void acceptConnection(
        String requestId,
        NetworkChannel networkChannel,
        ProtocolVersion negotiatedProtocol) {
        final State state = getState();
        // A closed link takes no connection, and the channel is closed so that it is not left
        // open.
        if (state == State.CLOSED) {
            // Should never happen - but just in case
            if (LOG.isInfoEnabled()) {
                LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_CONNECT_REQUESTED_WHEN_CLOSED", getServerName());
            }
            networkChannel.close();
            return;
        }
        final Session currentSession = theSession;
        // A new request from the primary replaces the current session: the old one is closed and
        // listeners are told of the disconnection before the new attempt starts.
        if (currentSession != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_NEW_PRIMARY_REQUEST", getServerName(), theSession);
            }
            currentSession.close();
            theSession = null;
            notifyDisconnection();
        }
        // CONNECTING is set before the asynchronous configuration step; completeConnection checks
        // it and drops the channel if the state has changed in the meantime.
        setState(State.CONNECTING);

        if (licenceCheck(theHostName)) {
            getConfiguration().whenComplete((configuration, ex) -> {
                if (ex == null) {
                    completeConnection(requestId, networkChannel, negotiatedProtocol, configuration);
                }
                else {
                    networkChannel.close();
                    // If fetching the configuration fails, the channel is closed and the failure
                    // is recorded against the primary host.
                    setConnectionFailure(theHostName, ex);
                }
            });
        }
        else {
            networkChannel.close();
        }
    }

    private void completeConnection(
        String requestId,
        NetworkChannel networkChannel,
        ProtocolVersion negotiatedProtocol,
        RemoteServerConfigurator.RemoteServerConfiguration configuration) {
        if (getState() != State.CONNECTING) {
            // Should never happen - but just in case
            networkChannel.close();
            return;
        }
        final String serverName = getServerName();
        LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_ESTABLISHING_SESSION", serverName, theHostName);
        try {
            // Protocol, credentials, listener and error handler are always applied; session
            // properties are added only when the configuration has some.
            SessionFactory sessionFactory = getSessionFactory()
                .requestedProtocol(negotiatedProtocol)
                .credentials(configuration.getCredentials())
                .listener(new ConnectionListener())
                .errorHandler(getErrorHandler());
            final Map<String, String> sessionProperties = configuration.getSessionProperties();
            if (!sessionProperties.isEmpty()) {
                sessionFactory = sessionFactory.properties(sessionProperties);
            }
            // The session runs over the channel the primary has already opened; the URL is formed
            // from the host name with a fixed wss scheme and port 443.
            final Session session =
                ((ExtendedSessionFactory) sessionFactory).openReverse("wss://" + theHostName + ":443", networkChannel);
            // Stored before registration completes, so a later acceptConnection can close this
            // session even while its registration is still pending.
            theSession = session;
            // Registration passes the server name and request id back to the primary; on success
            // the link becomes connected, and on failure the channel is closed and the failure
            // recorded.
            session
                .feature(InternalRemoteServers.class)
                .registerSecondaryAcceptor(serverName, requestId)
                .whenComplete((r,ex) -> {
                    if (ex == null) {
                        sessionRegistered(session);
                    }
                    else {
                        networkChannel.close();
                        sessionRegistrationFailed(ex);
                    }
                });
        }
        catch (SessionEstablishmentException |
               IllegalStateException |
               AuthenticationException |
               IllegalArgumentException |
               UnsupportedOperationException ex) {
            // Only these setup exceptions are handled here, by clearing the session, closing the
            // channel and recording the failure; any other exception propagates to the caller.
            theSession = null;
            networkChannel.close();
            setConnectionFailure(theHostName, ex);
        }
    }

    private void sessionRegistered(Session session) {
        // The state check and setConnected run under the lock so that a close cannot slip in
        // between them.
        synchronized (this) {
            // Check that close hasn't been called while we were waiting for the registration
            if (getState() != State.CLOSED) {
                setConnected(session);
                if (LOG.isInfoEnabled()) {
                    LOG.info("REMOTE_SERVER_SECONDARY_ACCEPTOR_ESTABLISHED_SESSION", getServerName(), theHostName);
                }
                return;
            }
        }
        // Closed without the lock, which the connection listener takes
        session.close();
    }

    /**
     * Records the failure under the same lock that guards the state changes in sessionRegistered.
     */
    private synchronized void sessionRegistrationFailed(Throwable ex) {
        setConnectionFailure(theHostName, ex);
    }

}
