/*
 * Keeps an outgoing session from this server to a secondary server's URL, driven by a link state
 * (INACTIVE, CONNECTING, CONNECTED, RETRYING, FAILED, CLOSED) that is read and changed under this
 * object's monitor. Registering a listener on an INACTIVE link moves it to CONNECTING and calls
 * connectSession, which fetches the configuration asynchronously and then opens the session in
 * completeConnection. Transient failures and disconnections go through scheduleRetry, which either
 * schedules retry on the executor or marks the link FAILED. check reports the state; it reconnects
 * a FAILED link that has listeners, or otherwise opens and closes a throwaway session to test the
 * configuration. onRemoval cancels any pending retry before the base class's removal work.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Basic implementation of initiated connection links for secondary servers.
 */
@ThreadSafe
final class RemoteServerSecondaryInitiatorLink extends AbstractRemoteServerSecondaryLink {

    private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryInitiatorLink.class);

    private final String theUrl;
    private final ScheduledExecutorService theExecutor;
    /**
     * Delay in milliseconds before a retry, because scheduleRetry schedules with
     * TimeUnit.MILLISECONDS; zero or a negative value turns off retries, so a failure goes
     * straight to FAILED.
     */
    private final int theRetryDelay;

    /**
     * The pending retry task. scheduleRetry sets it, retry clears it when it runs, and onRemoval
     * cancels it.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theScheduledRetry = null;

    /**
     * Makes the REMOTE_SERVER_RETRYING message log once per run of failures; completeConnection
     * resets it after a successful connection.
     */
    @GuardedBy("this")
    private boolean thisHasLoggedRetryMessage = false;

    RemoteServerSecondaryInitiatorLink(
        RemoteServers.SecondaryInitiator secondaryInitiator,
        ExtendedSessionFactory sessionFactory,
        ScheduledExecutorService executor,
        int retryDelay,
        LicenceQuery licence,
        RemoteServerConfigurationProvider configurationProvider,
        ServerTopicSelectorParser topicSelectorParser) {
        super(secondaryInitiator, sessionFactory, licence, configurationProvider, topicSelectorParser);
        theUrl = secondaryInitiator.getUrl();
        theExecutor = executor;
        theRetryDelay = retryDelay;
    }

    @Override
    String getPrimaryIdentity() {
        return theUrl;
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check() {
        final State state = getState();
        if (state == State.CONNECTED) {
            return CHECK_CONNECTED;
        }
        // CONNECTING returns at once without waiting for the attempt in progress, so a check made
        // during a connect reports inactive.
        if (state == State.CLOSED || state == State.CONNECTING) {
            return CHECK_INACTIVE;
        }
        if (state == State.RETRYING) {
            return retryingCheck();
        }
        if (state == State.FAILED && hasListeners()) {
            // There are listeners, so try to connect again
            setState(State.CONNECTING);
            // completeCheck reads the state again after the attempt, so a terminal failure reports
            // as failed and a transient one as retrying.
            return connectSession().thenCompose(r -> completeCheck());
        }
        // Reached for INACTIVE, and for FAILED with no listeners. Errors from the configuration
        // provider or from the test are turned into a FAILED result carrying the failure message.
        if (licenceCheck(theUrl)) {
            return getConfiguration()
                .thenCompose(this::completeTestCheck)
                .exceptionally(ex -> new CheckRemoteServerResultImpl(
                    RemoteServers.CheckRemoteServerResult.ConnectionState.FAILED,
                    failureMessage(ex)));
        }
        return failedCheck();
    }

    @Override
    public List<RemoteServerRegistry.RemoteServerListenerRegistration> onRemoval() {
        // The cancel happens under the lock so that it cannot interleave with scheduleRetry
        // assigning the field; cancel(true) also interrupts a retry that is already running.
        synchronized (this) {
            if (theScheduledRetry != null) {
                theScheduledRetry.cancel(true);
            }
        }
        return super.onRemoval();
    }

    @Override
    synchronized void onListenerRegistered(RemoteServerListener listener) {
        // Only a listener that finds the link INACTIVE starts a connection. A listener that
        // arrives while it is already CONNECTED is told at once, with the current session.
        if (compareAndSetState(State.INACTIVE, State.CONNECTING)) {
            connectSession();
        } else if (getState() == State.CONNECTED) {
            listener.onRemoteServerConnected(getServerName(), getSession());
        }
    }

    /**
     * The caller must hold the lock. The returned future completes once completeConnection has run
     * or the configuration failure has been recorded. When the licence check fails, a completed
     * future is returned and no connection is attempted.
     */
    @GuardedBy("caller")
    private CompletableFuture<?> connectSession() {
        if (licenceCheck(theUrl)) {
            return getConfiguration()
                .thenApply(configuration -> {
                    // Runs on whichever thread completes the configuration future;
                    // completeConnection takes the lock itself.
                    completeConnection(configuration);
                    return null;
                })
                .exceptionally(ex -> {
                    setConnectionFailure(theUrl, ex);
                    return null;
                });
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    private synchronized void completeConnection(RemoteServerConfigurator.RemoteServerConfiguration configuration) {
        // The configuration arrives asynchronously, so the link may have been removed or changed
        // state in the meantime; without this check a stale result could open a session.
        if (getState() != State.CONNECTING) {
            // The link is no longer connecting.
            return;
        }

        try {
            SessionFactory sessionFactory = getSessionFactory()
                .credentials(configuration.getCredentials())
                .listener(new ConnectionListener())
                .errorHandler(getErrorHandler());
            Map<String, String> sessionProperties = configuration.getSessionProperties();
            if (!sessionProperties.isEmpty()) {
                sessionFactory = sessionFactory.properties(sessionProperties);
            }
            // The session is opened while holding this object's lock.
            Session session = sessionFactory.open(theUrl);

            setConnected(session);
            // Reset so that the next run of failures logs its retry message again.
            thisHasLoggedRetryMessage = false;
        } catch (SessionEstablishmentTransientException ex) {
            // At error level only the localized message is logged; the debug entry with the full
            // exception is written only when error logging is off.
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "REMOTE_SERVER_CONNECTION_FAILED",
                    getServerName(),
                    theUrl,
                    ex.getLocalizedMessage());
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("REMOTE_SERVER_CONNECTION_FAILED", getServerName(), theUrl, "", ex);
            }

            setFailureMessage(ex);
            // A transient failure while CONNECTING goes to RETRYING, or to FAILED when retries are
            // disabled.
            scheduleRetry(State.CONNECTING);
        } catch (SessionEstablishmentException | IllegalStateException
            | AuthenticationException | IllegalArgumentException
            | UnsupportedOperationException ex) {

            // Other establishment, authentication and argument errors are terminal: no retry is
            // scheduled.
            setConnectionFailure(theUrl, ex);
        }
    }

    /**
     * Because && binds tighter than ||, the test session is tried for INACTIVE, or for FAILED with
     * no listeners; any other state is answered by completeCheck.
     */
    private synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> completeTestCheck(
        RemoteServerConfigurator.RemoteServerConfiguration configuration) {

        final State state = getState();
        // Open a temporary test session, if we can.
        if (state == State.INACTIVE || state == State.FAILED && !hasListeners()) {
            try {
                SessionFactory sessionFactory = getSessionFactory().credentials(configuration.getCredentials());
                Map<String, String> sessionProperties = configuration.getSessionProperties();
                if (!sessionProperties.isEmpty()) {
                    sessionFactory = sessionFactory.properties(sessionProperties);
                }
                // The session is opened while holding this object's lock.
                Session session = sessionFactory.open(theUrl);

                // If it works, close again.
                session.close();

                // A successful test clears an earlier failure, so the link goes back to INACTIVE
                // and a later listener can connect.
                if (state == State.FAILED) {
                    // If it previously failed, reset the state.
                    setState(State.INACTIVE);
                    clearFailureMessage();
                }
                return CHECK_INACTIVE;
            } catch (SessionEstablishmentTransientException ex) {
                // Connection failed and could be retried.
                setState(State.INACTIVE);
                // A transient failure leaves the link INACTIVE rather than FAILED, but the check
                // still reports failure with the message.
                setFailureMessage(ex);
                return failedCheck();
            } catch (SessionEstablishmentException | IllegalArgumentException |
                     IllegalStateException | AuthenticationException ex) {

                // A permanent error marks the link FAILED; a later check retests it only while it
                // has no listeners.
                setFailed(ex);
                return failedCheck();
            }
        } else {
            return completeCheck();
        }
    }

    /**
     * Maps the current state to a result; INACTIVE, CONNECTING and CLOSED all report as inactive.
     */
    private synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> completeCheck() {
        // In case connect had terminal failure
        final State state = getState();
        if (state == State.CONNECTED) {
            return CHECK_CONNECTED;
        } else if (state == State.FAILED) {
            return failedCheck();
        } else if (state == State.RETRYING) {
            return retryingCheck();
        } else {
            return CHECK_INACTIVE;
        }
    }

    private synchronized void scheduleRetry(State currentState) {
        // The state only changes if it still equals currentState, so a link that has meanwhile
        // been closed is left alone; the FAILED branch is guarded the same way. For example, with
        // a retry delay of 0 a CONNECTING link goes to FAILED.
        if (theRetryDelay > 0 && compareAndSetState(currentState, State.RETRYING)) {
            if (!thisHasLoggedRetryMessage) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("REMOTE_SERVER_RETRYING", getServerName(), theUrl, theRetryDelay);
                }
                thisHasLoggedRetryMessage = true;
            }

            theScheduledRetry = theExecutor.schedule(this::retry, theRetryDelay, TimeUnit.MILLISECONDS);
        } else {
            compareAndSetState(currentState, State.FAILED);
        }
        // Listeners hear of the disconnection whenever the link was CONNECTED, whether a retry was
        // scheduled or the link failed.
        if (currentState == State.CONNECTED) {
            notifyDisconnection();
        }
    }

    @GuardedBy("caller")
    @Override
    void onDisconnected() {
        // The caller must hold the lock, as scheduleRetry's state comparison relies on it.
        scheduleRetry(State.CONNECTED);
    }

    private synchronized void retry() {
        // Cleared first because this task has now run; if the link is no longer RETRYING, for
        // example after removal, no connection is attempted.
        theScheduledRetry = null;
        if (compareAndSetState(State.RETRYING, State.CONNECTING)) {
            connectSession();
        }
    }
}
