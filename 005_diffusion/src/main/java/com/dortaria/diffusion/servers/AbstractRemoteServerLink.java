package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base class of the links to remote servers: holds the link's definition,
 * its {@link State} and the message describing its last failure, from which
 * the results of checks are made.
 */
@ThreadSafe
abstract class AbstractRemoteServerLink implements RemoteServerLink {

    private static final Logger LOG = I18nLogger.getLogger(AbstractRemoteServerLink.class);

    /**
     * The result of checking a link that is not in use or still connecting.
     */
    static final CompletableFuture<RemoteServers.CheckRemoteServerResult> CHECK_INACTIVE =
        CompletableFuture.completedFuture(new CheckRemoteServerResultImpl(ConnectionState.INACTIVE, ""));

    /**
     * The result of checking a connected link.
     */
    static final CompletableFuture<RemoteServers.CheckRemoteServerResult> CHECK_CONNECTED =
        CompletableFuture.completedFuture(new CheckRemoteServerResultImpl(ConnectionState.CONNECTED, ""));

    private final RemoteServerDefinition theDefinition;
    private final LicenceQuery theLicence;

    @GuardedBy("this")
    private State theState = State.INACTIVE;

    @GuardedBy("this")
    private String theFailureMessage = "";

    /**
     * Constructor.
     *
     * @param definition the definition of the remote server
     * @param licence the licence, which must allow remote connections for
     *        {@link #licenceCheck(String)} to pass
     */
    AbstractRemoteServerLink(RemoteServerDefinition definition, LicenceQuery licence) {
        theDefinition = definition;
        theLicence = licence;
    }

    @Override
    public final String getServerName() {
        return theDefinition.getName();
    }

    @Override
    public final RemoteServers.RemoteServer.Type getType() {
        return theDefinition.getType();
    }

    /**
     * @return the definition of the remote server
     */
    final RemoteServerDefinition getDefinition() {
        return theDefinition;
    }

    final synchronized State getState() {
        return theState;
    }

    final synchronized void setState(State state) {
        theState = state;
    }

    /**
     * Changes the state only if it is the expected one.
     *
     * @return true if the state was changed
     */
    final synchronized boolean compareAndSetState(State expected, State state) {
        if (theState != expected) {
            return false;
        }
        theState = state;
        return true;
    }

    final synchronized void setConnecting() {
        theState = State.CONNECTING;
    }

    final synchronized void setRetrying() {
        theState = State.RETRYING;
    }

    /**
     * Marks the link failed.
     *
     * @param failureMessage why
     */
    final synchronized void setFailed(String failureMessage) {
        theState = State.FAILED;
        theFailureMessage = failureMessage;
    }

    /**
     * Marks the link failed.
     *
     * @param cause why
     */
    final void setFailed(Throwable cause) {
        setFailed(failureMessage(cause));
    }

    /**
     * Records why the link is not connected without changing its state.
     *
     * @param failureMessage why
     */
    final synchronized void setFailureMessage(String failureMessage) {
        theFailureMessage = failureMessage;
    }

    /**
     * Records why the link is not connected without changing its state.
     *
     * @param cause why
     */
    final void setFailureMessage(Throwable cause) {
        setFailureMessage(failureMessage(cause));
    }

    final synchronized void clearFailureMessage() {
        theFailureMessage = "";
    }

    /**
     * Logs that a connection to the remote server failed and marks the link
     * failed.
     *
     * @param url where the connection was made to
     * @param cause why it failed
     */
    final void setConnectionFailure(String url, Throwable cause) {
        final String failureMessage = failureMessage(cause);
        LOG.error("REMOTE_SERVER_CONNECTION_FAILED", getServerName(), url, failureMessage);
        setFailed(failureMessage);
    }

    /**
     * Checks that the licence allows connections to remote servers. If it
     * does not, the reason is recorded as the failure message.
     *
     * @param url where a connection is to be made to
     * @return true if the connection may be made
     */
    final boolean licenceCheck(String url) {
        if (theLicence != null && theLicence.isLicensed(LicenceQuery.ProductFeature.REMOTE_CONNECTIONS)) {
            return true;
        }
        LOG.error("CLIENTS_LICENCE_NOT_REMOTE_CONNECTIONS_PRODUCT");
        setFailureMessage("Not licensed to connect to remote server " + getServerName() + " at " + url);
        return false;
    }

    /**
     * @return a check result reporting the failure
     */
    final synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> failedCheck() {
        return CompletableFuture.completedFuture(
            new CheckRemoteServerResultImpl(ConnectionState.FAILED, theFailureMessage));
    }

    /**
     * @return a check result reporting that the link is retrying, and why
     */
    final synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> retryingCheck() {
        return CompletableFuture.completedFuture(
            new CheckRemoteServerResultImpl(ConnectionState.RETRYING, theFailureMessage));
    }

    /**
     * @param cause a failure
     * @return the message describing it, without the wrapping of a
     *         completion stage
     */
    static String failureMessage(Throwable cause) {
        Throwable reported = cause;
        while (reported instanceof CompletionException && reported.getCause() != null) {
            reported = reported.getCause();
        }
        final String message = reported.getLocalizedMessage();
        return message == null ? reported.getClass().getSimpleName() : message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + getServerName() + "]";
    }
}
