package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.UsageProviderTopicRouting;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.config.UsageCollectorDetail;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Handler for an individual report collector.
 * <P>
 * An individual {@link UsageProviderCollectorImpl} will maintain a connection
 * to a specific usage collector and will attempt to send {@link UsageSnapshot}s
 * held in a {@link UsageProviderSnapshotCache} to this collector. Loss of the
 * connection is reported to the {@link UsageProviderCollectorListener}.
 *
 */
@ThreadSafe
final class UsageProviderCollectorImpl implements UsageProviderCollector, Session.Listener, Session.ErrorHandler {

    private static final Logger LOG = I18nLogger.getLogger(UsageProviderCollectorImpl.class);

    private final int theIndex;
    private final String theUrl;
    private final UsageProviderCollectorListener theListener;
    private final UsageProviderThread theProviderThread;

    @GuardedBy("this")
    private SessionFactory theSessionFactory;
    @GuardedBy("this")
    private Session theSession;
    @GuardedBy("this")
    private UsageProviderTopicRouting theRouter;
    /**
     * The state moves INACTIVE, CONNECTING, CONNECTED, then CLOSING and CLOSED. A lost or failed
     * connection returns to INACTIVE so a retry can be scheduled. Transitions are made while
     * holding this lock.
     */
    @GuardedBy("this")
    private final AtomicReference<State> theState = new AtomicReference<>(State.INACTIVE);

    @GuardedBy("itself")
    private final UsageProviderSnapshotCache theCache;

    @GuardedBy("this")
    private ScheduledFuture<?> theRetryFuture;

    /**
     * This flag keeps at most one drainCache chain alive. Setting it false stops the chain at its
     * next step. close sets it true so sendAll cannot start a new drain.
     */
    private final AtomicBoolean thisIsDraining = new AtomicBoolean(false);

    /**
     * Measured in seconds. It is read once from the system property, with a default of 10.
     */
    private final long theSendTimeout;

    enum State {
        INACTIVE,
        CONNECTING,
        CONNECTED,
        CLOSING,
        CLOSED
    }

    UsageProviderCollectorImpl(
        int index,
        UsageCollectorDetail collectorDetail,
        SessionFactory sessionFactory,
        UsageProviderThread providerThread,
        UsageProviderCollectorListener listener,
        UsageProviderSnapshotCache cache) {
        theIndex = index;
        theUrl = collectorDetail.getUrl();
        theListener = listener;
        theSessionFactory = sessionFactory
            .principal(collectorDetail.getPrincipal())
            .credentials(collectorDetail.getCredentials());
        theProviderThread = providerThread;
        theCache = cache;
        theSendTimeout = ConfigurationUtils.getLongSystemProperty(USAGE_PROVIDER_SEND_TIMEOUT, DEFAULT_SEND_TIMEOUT);
    }

    synchronized void initialise() {
        // Registering here, not in the constructor, means this object is handed to the factory
        // only once fully built.
        theSessionFactory = theSessionFactory.errorHandler(this).listener(this);
    }

    @Override
    public void openSession() {
        theProviderThread.execute(this::doOpenSession);
    }

    @Override
    public synchronized void scheduleOpenSession(long afterSeconds) {
        // Only allow one retry at a time
        if (theState.get() == State.INACTIVE && theRetryFuture == null) {
            // A retry is scheduled only from INACTIVE with none already pending. doOpenSession
            // clears the future when it runs, which allows the next retry.
            theRetryFuture = theProviderThread.schedule(this::doOpenSession, afterSeconds);
        }
    }

    private void doOpenSession() {
        Session session = null;

        synchronized (this) {
            // Only an INACTIVE collector opens a session. In any other state, including CLOSING
            // and CLOSED, this call does nothing.
            if (theState.compareAndSet(State.INACTIVE, State.CONNECTING)) {
                if (theRetryFuture != null) {
                    theRetryFuture.cancel(false);
                    theRetryFuture = null;
                }
                if (theSession != null) {
                    theSession.close();
                }
                try {
                    LOG.info("USAGE_PROVIDER_CONNECTING", theUrl);
                    // open blocks while this lock is held, so every synchronized method waits
                    // until it returns or fails.
                    session = theSessionFactory.open(theUrl);
                    LOG.info("USAGE_PROVIDER_CONNECTED", theUrl);

                    theSession = session;
                    // Perform more configuration once we have a connected session
                } catch (Throwable ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("USAGE_PROVIDER_FAILED_TO_CONNECT", theUrl, ex.getMessage());
                    }
                    // Going back to INACTIVE lets scheduleOpenSession accept a retry. The listener
                    // is told on the provider thread, not inline.
                    theState.set(State.INACTIVE);
                    theProviderThread.execute(() -> theListener.collectorLost(
                            theIndex,
                            connectionFailedMessage("has failed to establish : " + ex.getMessage())));
                }
            }
        }

        // The routing is fetched outside the lock. theSession is then checked again because a
        // close or state change may have replaced it, in which case this session is closed.
        if (session != null) {
            try {
                UsageProviderTopicRouting router =
                    (UsageProviderTopicRouting) session.feature(InternalTopics.class).getTopicRouting();

                synchronized (this) {
                    if (theSession == session) {
                        theRouter = router;
                    } else {
                        // Session not active so clean up
                        session.close();
                    }
                }
            } catch (Throwable ex) {
                // Could be any error, log it and drop the session as it cannot be used without routing
                LOG.debug("Failed to establish routing");
                synchronized (this) {
                    if (theSession == session) {
                        closeSession();
                        final State state = theState.get();
                        if (state == State.CONNECTED || state == State.CONNECTING) {
                            theState.set(State.INACTIVE);
                            theProviderThread.execute(() -> theListener.collectorLost(
                                theIndex, connectionFailedMessage("has failed to establish routing.")));
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void sendAll() {
        if (theState.get() == State.CONNECTED) {

            // Repeated sendAll calls queue at most one drain, since only the call that flips the
            // flag queues one.
            if (thisIsDraining.compareAndSet(false, true)) {
                theProviderThread.execute(this::drainCache);
            }
        }
    }

    @Override
    public synchronized CompletableFuture<Void> close(UsageSnapshot finalSample) {
        final CompletableFuture<Void> future = new CompletableFuture<>();

        // No need to reconnect
        cancelRetry();

        // Only a connected collector sends the final snapshot, and closing then finishes
        // asynchronously. From any other state, including CONNECTING, the close is immediate and
        // cached snapshots stay.
        if (theState.compareAndSet(State.CONNECTED, State.CLOSING)) {
            // Prevent a new drain from starting
            thisIsDraining.set(true);
            // If connected send and then clear up
            theProviderThread.execute(() -> doSendCloseSnapshot(finalSample, future));
        } else {
            // Either we are inactive, or we are closed/closing
            // Move straight to closed
            theState.set(State.CLOSED);
            thisIsDraining.set(false);
            closeSession();
            // No need to purge the cache as it will persist
            future.complete(null);
        }
        // The future completes when the final send finishes. It completes exceptionally if the
        // send fails, and the session is closed either way.
        return future;
    }

    private synchronized void doSendCloseSnapshot(UsageSnapshot finalSnapshot, CompletableFuture<Void> future) {
        // If the session went away before this ran, the final snapshot is not sent and the future
        // still completes normally.
        if (theSession != null && theSession.getState() == Session.State.CONNECTED_ACTIVE) {
            theRouter.sendSnapshot(finalSnapshot).whenComplete((r, ex) -> {
                if (ex == null) {
                    future.complete(null);
                } else {
                    logSendError(finalSnapshot, ex);
                    future.completeExceptionally(ex);
                }
                completeClose();
            });
        } else {
            // Can't send to collector so clean up
            completeClose();
            future.complete(null);
        }
    }

    private synchronized void completeClose() {
        // Only the path that moves CLOSING to CLOSED closes the session, so it is closed once.
        if (theState.compareAndSet(State.CLOSING, State.CLOSED)) {
            closeSession();
        }
    }

    @GuardedBy("caller")
    private void cancelRetry() {
        if (theRetryFuture != null) {
            // Don't want to be invoked if we have been closed
            theRetryFuture.cancel(true);
            theRetryFuture = null;
        }
    }

    @GuardedBy("caller")
    private void closeSession() {
        // Clearing the flag makes any queued drainCache step stop without sending.
        thisIsDraining.set(false);
        if (theSession != null) {
            theSession.close();
            theSession = null;
            theRouter = null;
        }
    }

    @Override
    public synchronized void onError(Session session, Session.SessionError error) {
        // Errors from sessions that are no longer current are not logged.
        if (session == theSession) {
            LOG.error("USAGE_PROVIDER_SESSION_ERROR", session, error);
        }
    }

    @Override
    public void onSessionStateChanged(Session session, Session.State oldState, Session.State newState) {

        // This runs on the session's callback thread without the lock. Only the atomic flag is
        // touched here, and the rest is handled on the provider thread.
        LOG.debug("Usage provider session '{}' state changed : {} -> {}", session, oldState, newState);

        // Any state change stops the current drain
        thisIsDraining.compareAndSet(true, false);

        // Process the change on the provider thread
        theProviderThread.execute(() -> doStateChange(session, newState));
    }

    private synchronized void doStateChange(Session session, Session.State newState) {
        if (newState.isConnected()) {
            // Our state should be connected. If not we are closing (or closed)
            if (theState.compareAndSet(State.CONNECTING, State.CONNECTED)) {
                // The session will be the same. Report we are now active
                theSession = session;
                // The collector becomes CONNECTED only here, on the session's connected callback,
                // not when open returns.
                theProviderThread.execute(() -> theListener.collectorActive(theIndex));
            } else {
                // We should be closing. This will be assigned but will immediately be closed
                final State state = theState.get();
                // A connection that completes after close has started is closed at once, and no
                // retry may follow.
                if (state == State.CLOSING || state == State.CLOSED) {
                    // This will be the assigned session, so cancel any future retries
                    // and then close it again.
                    cancelRetry();
                    session.close();
                } else {
                    LOG.error("Unexpected session connection {}", session);
                }
            }
        } else if (newState == Session.State.CLOSED_FAILED && session.getSessionId() == null) {
            // This is just a failure to connect so can be ignored.
        } else if (theSession != session) {
            // Close the session and ignore it.
            session.close();
        } else if (newState.isClosed()) {

            theSession = null;
            theRouter = null;

            // Only a connected or connecting collector is reported lost. A client-side close
            // returns it to INACTIVE without telling the listener.
            final State state = theState.get();
            if (state == State.CONNECTED || state == State.CONNECTING) {
                theState.set(State.INACTIVE);
                if (newState == Session.State.CLOSED_FAILED) {

                    theProviderThread.execute(() -> theListener.collectorLost(
                        theIndex, connectionFailedMessage("has been lost.")));

                } else if (newState == Session.State.CLOSED_BY_SERVER) {

                    theProviderThread.execute(() -> theListener.collectorLost(
                        theIndex, connectionFailedMessage("has been closed by the server.")));
                }
            }
        } else if (newState == Session.State.CONNECTING) {
            // Nothing to do while connecting
        } else {
            // Any other state for the current session is unexpected and is thrown on the provider
            // thread.
            throw new IllegalStateException("Unexpected state " + newState);
        }
    }

    synchronized State getState() {
        return theState.get();
    }

    private String connectionFailedMessage(String message) {
        return "Connection to usage collector at " + theUrl + " " + message;
    }

    @Override
    public String toString() {
        return theUrl;
    }

    private synchronized void drainCache() {
        // Only drain while connected and draining
        final State state = theState.get();
        // Each run sends one snapshot and then queues the next run. State, flag and session are
        // checked again every step, and other provider-thread tasks can run between sends.
        if (thisIsDraining.get() && state == State.CONNECTED
            && theSession.getState() == Session.State.CONNECTED_ACTIVE) {

            // The snapshot is removed only after a successful send, so a failed send leaves it
            // cached for a later drain.
            final UsageSnapshot usageSnapshot = theCache.next();
            if (usageSnapshot != null) {
                // Send the sample and wait for it to complete

                try {
                    // This blocks for up to theSendTimeout seconds while holding this lock.
                    theRouter.sendSnapshot(usageSnapshot).get(theSendTimeout, TimeUnit.SECONDS);

                    // The chain continues only if the sent snapshot was still in the cache.
                    // Otherwise draining stops.
                    if (theCache.remove(usageSnapshot) != null) {

                        // Continue sending cycle (will check if draining)
                        // asynchronously
                        theProviderThread.execute(this::drainCache);
                    } else {
                        // Don't send any more samples
                        thisIsDraining.compareAndSet(true, false);
                    }

                } catch (InterruptedException ex) {

                    drainError(usageSnapshot, ex);

                    // Reset the interrupt flag
                    Thread.currentThread().interrupt();

                } catch (TimeoutException ex) {

                    drainError(usageSnapshot, ex);

                    // A timeout is treated as a lost connection: the session is closed and the
                    // collector is reported lost.
                    handleSendTimeout();

                } catch (ExecutionException ex) {

                    drainError(usageSnapshot, ex);

                    // Other send failures only stop the drain. The session stays open and the
                    // snapshot stays cached.
                    if (ex.getCause() instanceof TimeoutException) {
                        handleSendTimeout();
                    }
                }
            } else {
                thisIsDraining.compareAndSet(true, false);
            }
        } else {
            thisIsDraining.compareAndSet(true, false);
        }
    }

    @GuardedBy("caller")
    private void drainError(UsageSnapshot usageSnapshot, Throwable ex) {
        logSendError(usageSnapshot, ex);

        // Need to stop draining process as this will stop any future messages from being sent
        thisIsDraining.compareAndSet(true, false);
    }

    /**
     * Must be called with this lock held, since closeSession touches guarded fields.
     */
    private void handleSendTimeout() {
        // Close session
        closeSession();
        // Move to INACTIVE and report the collector as lost
        if (theState.compareAndSet(State.CONNECTED, State.INACTIVE)) {
            theProviderThread.execute(() -> theListener.collectorLost(
                theIndex, connectionFailedMessage("closed because of timeout")));
        }
    }

    private static void logSendError(UsageSnapshot usageSnapshot, Throwable ex) {
        final String exMessage = ex.getMessage();
        final String exClass = ex.getClass().getSimpleName();
        // A null exception message logs just the class name, for example "TimeoutException".
        // Otherwise the snapshot type and number are appended.
        final String message = exMessage == null
            ? exClass
            : exMessage + " : sending " + usageSnapshot.getSampleSnapshot().getSampleSnapshotType()
            + " number " + usageSnapshot.getSampleSnapshot().getSnapshotNumber();
        final Throwable cause = ex.getCause();
        if (LOG.isDebugEnabled()) {
            // The stack trace is logged only at debug level. Warn level gets the messages alone.
            LOG.debug("USAGE_PROVIDER_SEND_ERROR", message, cause != null ? cause.getMessage() : exClass, ex);
        } else if (LOG.isWarnEnabled()) {
            LOG.warn("USAGE_PROVIDER_SEND_ERROR", message, cause != null ? cause.getMessage() : exClass);
        }
    }
}
