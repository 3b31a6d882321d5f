/*
 * Keeps one PrimaryConnection per secondary host:port and drives all of them through reverse
 * connections. startConnections moves the link to connecting or retrying and checks the licence.
 * For each inactive or failed connection it then opens a reverse connection tagged with a fresh
 * request id, arms a timeout and hands the socket to the selector. registerSecondaryAcceptor
 * matches a returning secondary by that request id and marks the connection connected. Timeouts,
 * lost sessions and connect errors mark it failed. reviewState then derives the link state and
 * either cancels or schedules a restart through the scheduler. Locks are taken in this order: the
 * link monitor first, then a connection's own monitor.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.SSLConnectionHandler;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectionResult;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link RemoteServerPrimaryLink}. Connects to the
 * secondary server using its configured host name and port.
 *
 */
public final class RemoteServerPrimaryLinkImpl extends AbstractRemoteServerLink implements RemoteServerPrimaryLink {
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerPrimaryLinkImpl.class);

    private final Connector theConnector;
    private final NetworkContextPool theNetworkContexts;
    private final ReversePrimaryConnector theReverseConnector;
    private final RemoteServerPrimaryScheduler theScheduler;
    private final long theConnectionTimeout;

    /**
     * Keyed by connectionKey, so duplicate host:port URLs collapse into one entry. As a HashMap,
     * iteration order is not URL order.
     */
    @GuardedBy("this") private final Map<String, PrimaryConnection> theConnections = new HashMap<>();

    private final int theMaximumMessageSize;
    private final String theServerUUID;
    private final long theRetryInterval;

    /**
     * Starts true, so startConnections(false) does nothing until a call with activate true clears
     * it.
     */
    @GuardedBy("this") private boolean thisIsDeactivated = true;
    /**
     * While set, reviewState leaves the link state alone, and check reports failure and asks for a
     * restart.
     */
    @GuardedBy("this") private boolean thisHasFailedLicenceCheck = false;

    public RemoteServerPrimaryLinkImpl(
        final RemoteServers.PrimaryInitiator primaryInitiator,
        final Connector connector,
        final List<ServerDetails> serverDetailsList,
        final NetworkContextPool networkContexts,
        final ReversePrimaryConnector reverseConnector,
        final RemoteServerPrimaryScheduler scheduler,
        final LicenceQuery licence,
        final InternalServerConfig serverConfig) {
        // The initiator must also be a RemoteServerDefinition, or this cast throws
        // ClassCastException.
        super((RemoteServerDefinition) primaryInitiator, licence);

        theConnector = connector;
        theNetworkContexts = networkContexts;
        theReverseConnector = reverseConnector;
        theScheduler = scheduler;
        theMaximumMessageSize = serverConfig.getMaximumMessageSize();
        theServerUUID = serverConfig.getServerUUID().toString();

        for (ServerDetails serverDetails : serverDetailsList) {
            theConnections.put(
                connectionKey(serverDetails.getHost(), serverDetails.getPort()),
                new PrimaryConnection(serverDetails));
        }
        // The connection timeout is taken from the first entry
        theConnectionTimeout = serverDetailsList.get(0).getConnectionTimeout();
        theRetryInterval = primaryInitiator.getRetryDelay();
    }

    /**
     * For example, host "h1" and port 8080 give "h1:8080". getServerDetails expects keys in this
     * form.
     */
    static String connectionKey(String host, int port) {
        return host + ":" + port;
    }

    /**
     * Only an INACTIVE link moves to connecting and only a FAILED link moves to retrying; any
     * other state returns unchanged. A call with activate false is ignored after deactivate.
     */
    @Override
    public synchronized void startConnections(boolean activate) {
        if (activate) {
            thisIsDeactivated = false;
        }
        else if (thisIsDeactivated) {
            return;
        }

        final State state = getState();
        if (state == State.INACTIVE) {
            setConnecting();
        }
        else if (state == State.FAILED) {
            setRetrying();
        }
        else {
            return;
        }

        // When the licence check fails, the flag is set and no connection is attempted; the state
        // set above is left as it is.
        if (licenceCheck("secondary")) {
            thisHasFailedLicenceCheck = false;

            final String serverName = getServerName();
            final State newState = getState();
            for (PrimaryConnection connection : theConnections.values()) {
                // Only INACTIVE or FAILED connections are retried, so connected and pending ones
                // are kept. Each one gets newState, so it mirrors the link's connecting or
                // retrying state.
                if (connection.shouldConnect()) {
                    connectToSecondaryServer(serverName, connection, newState);
                }
            }

            // If every attempt failed straight away in connectToSecondaryServer, this sets FAILED
            // and schedules a retry.
            reviewState();
        }
        else {
            thisHasFailedLicenceCheck = true;
        }
    }

    /**
     * The random request id is what the secondary sends back on registration, and
     * registerSecondaryAcceptor uses it to find this connection. Each attempt takes the next
     * network context from the pool.
     */
    @GuardedBy("caller")
    private void connectToSecondaryServer(
        String serverName,
        PrimaryConnection connection,
        State state) {
        // Generate a unique id for the request
        final String requestId = UUID.randomUUID().toString();
        final ServerDetails serverDetails = connection.getServerDetails();
        final NetworkContext networkContext = theNetworkContexts.next();

        LOG.info("REMOTE_SERVER_PRIMARY_ATTEMPTING_CONNECTION", serverName, serverDetails);
        LOG.debug("Secondary acceptor request " + requestId);
        final ReversePrimaryConnectionResult result;
        // Connect to the secondary server
        try {
            result = theReverseConnector.connect(
                        serverName,
                        requestId,
                        theServerUUID,
                        serverDetails,
                        networkContext,
                        theMaximumMessageSize);
        }
        catch (IOException ex) {
            final String failureMessage = failureMessage(ex);
            LOG.warn(
                "REMOTE_SERVER_PRIMARY_CONNECTION_FAILED",
                serverName,
                serverDetails,
                failureMessage);
            // The review is skipped here because startConnections calls reviewState after its
            // loop.
            connection.setFailed(failureMessage, false);
            return;
        }

        // Set before the socket is registered with the selector. The caller holds the link lock,
        // so a registration cannot be matched before the id and timeout are in place.
        connection.setConnectingOrRetrying(state, requestId);

        // Update the Selector with the new socket.
        final ByteBuffer initialBuffer = result.getInitialBuffer();
        // The buffer's capacity sets the initial read size, and the buffer itself is passed only
        // if it still holds unread bytes.
        networkContext
            .getSelector()
            .registerForInitialRead(
                theConnector.getInboundThreadPool(),
                initialBuffer.capacity(),
                new SSLConnectionHandler(theConnector, result.getNetworkChannel()),
                initialBuffer.hasRemaining() ? initialBuffer : null);
    }

    /**
     * Always returns an already completed future. A request id matching no connection, for example
     * one cleared by a timeout, gets its session aborted and a warning logged. The state is
     * reviewed either way.
     */
    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String requestId) {

        boolean found = false;

        for (PrimaryConnection connection : theConnections.values()) {
            if (connection.isFor(requestId)) {
                connection.setConnected(internalClient);

                if (LOG.isInfoEnabled()) {
                    LOG.info("REMOTE_SERVER_PRIMARY_CONNECTION_SUCCESSFUL",
                        getServerName(), connection.getServerDetails());
                }

                found = true;
                break;
            }
        }

        if (!found) {
            internalClient.close(ClientControl.CloseReason.ABORTED, null);

            if (LOG.isWarnEnabled()) {
                LOG.warn("REMOTE_SERVER_PRIMARY_CONNECTION_INVALID_SECONDARY",
                    getServerName(), internalClient);
            }
        }

        reviewState();

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check() {
        final State state = getState();
        // A deactivated or closed link reports inactive and never triggers a restart.
        if (thisIsDeactivated || state == State.CLOSED) {
            return CHECK_INACTIVE;
        }

        boolean startLink = false;
        CompletableFuture<RemoteServers.CheckRemoteServerResult> checkResult;

        if (thisHasFailedLicenceCheck) {
            checkResult = failedCheck();
            startLink = true;
        }
        else if (state == State.CONNECTED) {
            checkResult = CHECK_CONNECTED;
        }
        else if (state == State.CONNECTING) {
            checkResult = CHECK_INACTIVE;
        }
        else if (state == State.INACTIVE) {
            checkResult = CHECK_INACTIVE;
            startLink = true;
        }
        else if (state == State.FAILED) {
            setFailureMessage(generateStatusMessage());
            checkResult = failedCheck();
            startLink = true;
        }
        else {
            setFailureMessage(generateStatusMessage());
            return retryingCheck();
        }

        if (startLink) {
            // A delay of 0 asks the scheduler to start the link as soon as it can.
            theScheduler.requestStartLink(this, 0L, false);
        }

        return checkResult;
    }

    /**
     * Yields text such as "h1:80=CONNECTED, h2:81=FAILED (Connection timed out)", in map iteration
     * order.
     */
    @GuardedBy("caller")
    private String generateStatusMessage() {
        final List<String> messages = new ArrayList<>();
        for (PrimaryConnection connection : theConnections.values()) {
            messages.add(connection.getStatusMessage());
        }
        return String.join(", ", messages);
    }

    /**
     * Session-backed connections are aborted and every connection returns to INACTIVE. The flag
     * makes later startConnections(false) calls no-ops.
     */
    @Override
    public synchronized void deactivate() {
        thisIsDeactivated = true;

        theConnections.values().forEach(PrimaryConnection::deactivate);
        setState(State.INACTIVE);
    }

    /**
     * Leaves the deactivation flag alone. The CLOSED state alone makes startConnections return
     * early and check report inactive.
     */
    @Override
    public synchronized void closeConnections() {
        theConnections.values().forEach(PrimaryConnection::close);
        setState(State.CLOSED);
    }

    @Override
    public synchronized void sessionClosed(InternalClient closedClient) {
        // Each connection compares the closed session by identity, and a match marks it failed,
        // which leads to a review and a retry.
        theConnections.values().forEach(c -> c.sessionClosed(closedClient));
    }

    /**
     * Returns while any connection is still pending. Otherwise any FAILED connection makes the
     * link FAILED. For example, with one connection CONNECTED and one FAILED, a restart is
     * requested after the initiator's retry delay.
     */
    @GuardedBy("caller")
    private void reviewState() {
        final State currentState = getState();
        if (thisHasFailedLicenceCheck || currentState == State.CLOSED) {
            return;
        }

        boolean connected = true;

        for (PrimaryConnection connection : theConnections.values()) {
            if (connection.isConnectingOrRetrying()) {
                // Return if waiting for some connections
                return;
            }

            if (connection.hasFailed()) {
                connected = false;
            }
        }

        if (connected) {
            setState(State.CONNECTED);
            theScheduler.cancelStartLink(this);
        }
        else {
            setFailed("One or more connections have failed");
            theScheduler.requestStartLink(this, theRetryInterval, false);
        }
    }

    ServerDetails getServerDetails(String connectionKey) {
        final PrimaryConnection connection = theConnections.get(connectionKey);
        return connection == null
            ? null
            : connection.getServerDetails();
    }

    /**
     * Tracks a single secondary endpoint: its state, the pending request id, the session once
     * connected, the last failure text and the timeout timer.
     */
    @ThreadSafe
    private final class PrimaryConnection {
        private final ServerDetails theServerDetails;
        private final String theMessagePrefix;

        @GuardedBy("this") private State theState = State.INACTIVE;
        @GuardedBy("this") private String theRequestId = null;
        @GuardedBy("this") private InternalClient theInternalClient;
        @GuardedBy("this") private String theFailureMessage = null;
        /**
         * Set when an attempt begins and cancelled by every move to failed, connected, inactive or
         * closed.
         */
        @GuardedBy("this") private Future<?> theTimeoutFuture = null;

        private PrimaryConnection(ServerDetails serverDetails) {
            theServerDetails = serverDetails;
            theMessagePrefix = serverDetails.getHost() + ":" + serverDetails.getPort() + "=";
        }

        private ServerDetails getServerDetails() {
            return theServerDetails;
        }

        private synchronized String getStatusMessage() {
            final StringBuilder sb = new StringBuilder(theMessagePrefix);
            sb.append(theState);
            if (theFailureMessage != null) {
                sb.append(" (")
                    .append(theFailureMessage)
                    .append(')');
            }
            return sb.toString();
        }

        private synchronized boolean hasFailed() {
            return theState == State.FAILED;
        }

        /**
         * The state changes under the connection lock, which is released before the review.
         * Callers that pass true hold the link lock, so the link-then-connection lock order is
         * kept.
         */
        private void setFailed(String failureMessage, boolean reviewState) {
            synchronized (this) {
                theState = State.FAILED;
                theInternalClient = null;
                theRequestId = null;
                theFailureMessage = failureMessage;
                cancelTimeout();
            }

            if (reviewState) {
                RemoteServerPrimaryLinkImpl.this.reviewState();
            }
        }

        private synchronized void setConnectingOrRetrying(State state, String requestId) {
            theState = state;
            theRequestId = requestId;
            theTimeoutFuture = theScheduler.schedule(
                () -> {
                    // The task takes the link lock and then re-checks the request id. A stale
                    // timer, left after the connection succeeded, failed or moved on to a newer
                    // attempt, therefore finds no match and does nothing, even if cancel(false)
                    // came too late to stop it.
                    synchronized (RemoteServerPrimaryLinkImpl.this) {
                        if (isFor(requestId)) {
                            setFailed("Connection timed out", true);
                        }
                    }
                },
                theConnectionTimeout);
        }

        private synchronized void cancelTimeout() {
            if (theTimeoutFuture != null) {
                theTimeoutFuture.cancel(false);
                theTimeoutFuture = null;
            }
        }

        private synchronized boolean isConnectingOrRetrying() {
            return theState == State.CONNECTING || theState == State.RETRYING;
        }

        private synchronized void setConnected(InternalClient session) {
            theState = State.CONNECTED;
            theInternalClient = session;
            theRequestId = null;
            theFailureMessage = null;
            cancelTimeout();
        }

        private synchronized boolean shouldConnect() {
            return theState == State.INACTIVE || theState == State.FAILED;
        }

        /**
         * A cleared id never matches, including a null argument.
         */
        private synchronized boolean isFor(String requestId) {
            return theRequestId != null && theRequestId.equals(requestId);
        }

        private synchronized void sessionClosed(InternalClient closedClient) {
            if (theInternalClient == closedClient) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("REMOTE_SERVER_PRIMARY_LINK_CONNECTION_LOST",
                        getServerName(),
                        theServerDetails,
                        theInternalClient.getSessionId());
                }
                // Passing true makes the link review its state and schedule a retry.
                setFailed("Connection Lost", true);
            }
        }

        private void deactivate() {
            close(State.INACTIVE);
        }

        private void close() {
            close(State.CLOSED);
        }

        /**
         * Aborts any live session and clears the failure, request id and timer. INACTIVE
         * connections are retried by shouldConnect; CLOSED ones are not.
         */
        private synchronized void close(State state) {
            if (theInternalClient != null) {
                theInternalClient.close(ClientControl.CloseReason.ABORTED, null);
                theInternalClient = null;
            }
            theState = state;
            theFailureMessage = null;
            theRequestId = null;
            cancelTimeout();
        }
    }
}
