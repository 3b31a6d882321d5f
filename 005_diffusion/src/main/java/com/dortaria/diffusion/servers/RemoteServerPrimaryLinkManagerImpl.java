package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Manages the links to remote servers where this server acts as the primary.
 *
 */
@ThreadSafe
public class RemoteServerPrimaryLinkManagerImpl implements RemoteServerPrimaryLinkManager, RemoteServerPrimaryScheduler {
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerPrimaryLinkManagerImpl.class);

    private final RemoteServerPrimaryLinkFactory theLinkFactory;
    private final ScheduledExecutorService theExecutor;
    private final ClientSessions theClientSessions;
    private final SessionCloseListener theSessionCloseListener;
    @GuardedBy("this")
    private final Map<String, RemoteServerPrimaryLink> theLinks = new HashMap<>();
    @GuardedBy("this")
    private final Map<String, Future<?>> theLinkFutures = new HashMap<>();
    /**
     * Only true once activation has run; requestStartLink and startLink drop every request while
     * this is false.
     */
    @GuardedBy("this")
    private boolean thisIsActive = false;
    /**
     * Read without the lock by closing() and stop(); the atomic value lets stop() decide ownership
     * before it synchronizes.
     */
    @GuardedBy("this")
    private final AtomicBoolean thisIsClosing = new AtomicBoolean(false);
    /**
     * At most one deferred activation is queued; null when none is pending.
     */
    @GuardedBy("this")
    private Future<?> theRetryActivateFuture = null;

    /**
     * Constructor.
     *
     * @param connectorManager passed to the link factory
     * @param clientSessions required for setting up listeners for session close
     * @param serverThreadPools required for getting the {@link ScheduledExecutorService} for scheduling remote server tasks
     * @param networkContexts passed to the link factory
     * @param serverConfig passed to the link factory
     * @param reverseConnector passed to the link factory
     * @param licence passed to the link factory
     */
    public RemoteServerPrimaryLinkManagerImpl(
        ConnectorManager connectorManager,
        ClientSessions clientSessions,
        CommonThreadPools serverThreadPools,
        NetworkContextPool networkContexts,
        InternalServerConfig serverConfig,
        ReversePrimaryConnector reverseConnector,
        LicenceQuery licence) {
        this(
            new RemoteServerPrimaryLinkFactoryImpl(
                connectorManager,
                networkContexts,
                serverConfig,
                reverseConnector,
                licence),
            clientSessions,
            serverThreadPools.getBackgroundThreadPool());
    }

    /**
     * Constructor.
     *
     * @param linkFactory used for creating {@link RemoteServerPrimaryLink}s
     * @param clientSessions required for setting up listeners for session close
     * @param executor {@link ScheduledExecutorService} for scheduling remote server tasks
     */
    RemoteServerPrimaryLinkManagerImpl(
        RemoteServerPrimaryLinkFactory linkFactory,
        ClientSessions clientSessions,
        ScheduledExecutorService executor) {
        this.theLinkFactory = linkFactory;
        this.theClientSessions = clientSessions;
        this.theExecutor = executor;
        this.theSessionCloseListener = new SessionCloseListener();
    }

    @Override
    public void start() {
        // Nothing to do - links are created by load and add
    }

    @Override
    public void stop() {
        // compareAndSet lets only the first call do the shutdown, so later calls return at once.
        // The flag is set before the lock is taken and is never reset, so load, add, activate and
        // queued starts that run afterwards do nothing.
        if (thisIsClosing.compareAndSet(false, true)) {
            LOG.trace("Stopping");
            synchronized (this) {
                cancelOutstandingFutures();
                // Force close the links
                final List<String> linkNames = new ArrayList<>(theLinks.keySet());
                // Iterates over a copy because remove() deletes from theLinks, and removing while
                // iterating the key set itself would throw ConcurrentModificationException.
                linkNames.forEach(linkName -> remove(linkName));
            }
        }
    }

    /**
     * Check to see if we are closing or closed.
     *
     * @return {@code true} if the remote server link manager is closing or closed.
     */
    protected final boolean closing() {
        return thisIsClosing.get();
    }

    @Override
    public synchronized void load(List<RemoteServers.PrimaryInitiator> primaryInitiators) {
        if (!thisIsClosing.get()) {
            LOG.debug("Loading primary initiators");
            if (theLinks.isEmpty() && !primaryInitiators.isEmpty()) {
                // Set a listener for session closure as long as there is a link, as add() does
                theClientSessions.addCloseListener(theSessionCloseListener);
            }
            // Create all the links that have been loaded (waiting for activation)
            for (RemoteServers.PrimaryInitiator primaryInitiator : primaryInitiators) {
                // An existing link with the same name is kept, so a repeated name creates only one
                // link.
                theLinks.computeIfAbsent(primaryInitiator.getName(),
                    k -> theLinkFactory.create(primaryInitiator, this));
            }
            // Kick off activation if there are actually links
            if (!theLinks.isEmpty()) {
                // Activation runs on the executor and takes this lock again there, so it starts
                // only after load returns.
                schedule(this::activate, 0);
            }
        }
    }

    /**
     * Activate all the links.
     */
    protected synchronized void activate() {
        if (thisIsClosing.get()) {
            // We are now closed, nothing else to do
            return;
        }
        LOG.trace("Request to activate all links");
        if (!thisIsActive) {
            if (!isReadyToStart()) {
                // Defer this until later
                LOG.trace("Deferring activation for 1 second");
                // The null check keeps one retry queued however often activate is called while not
                // ready.
                if (theRetryActivateFuture == null) {
                    theRetryActivateFuture = schedule(this::retryActivate, 1000L);
                }
                return;
            }
            // This manager is now started
            LOG.trace("Primary link manager started");
            thisIsActive = true;
        }
        // Pending per-link starts are dropped because every link is started directly below, so a
        // delayed start cannot start a link a second time.
        cancelOutstandingFutures();
        forEachLink(link -> link.startConnections(true));
        LOG.trace("Activated");
    }

    final synchronized void retryActivate() {
        LOG.trace("Retrying activation");
        // Cleared before calling activate so that, if still not ready, activate can queue a fresh
        // retry instead of seeing this one as pending.
        theRetryActivateFuture = null;
        activate();
    }


    /**
     * Determine whether this can be started - always true here.
     *
     * @return {@code true} if the server is ready to have its links manager started
     */
    protected boolean isReadyToStart() {
        // Hook for subclasses; returning true means this class never defers activation.
        return true;
    }

    /**
     * Pause all the links.
     */
    protected synchronized void deactivate() {
        if (thisIsClosing.get()) {
            // We are now closed, nothing else to do
            return;
        }
        LOG.trace("Deactivating");
        // While false, later requestStartLink calls and already queued startLink tasks do nothing
        // until activate runs again.
        thisIsActive = false;
        cancelOutstandingFutures();
        forEachLink(RemoteServerPrimaryLink::deactivate);
    }

    /**
     * Cancel outstanding futures for starting the links.
     */
    @GuardedBy("caller")
    private void cancelOutstandingFutures() {
        LOG.trace("Cancelling futures");
        for (Future<?> future : theLinkFutures.values()) {
            future.cancel(true);
        }
        // Clearing the map lets requestStartLink schedule a new start for each name.
        theLinkFutures.clear();
        if (theRetryActivateFuture != null) {
            theRetryActivateFuture.cancel(true);
            theRetryActivateFuture = null;
        }
    }

    @Override
    public synchronized void add(RemoteServers.PrimaryInitiator primaryInitiator) {
        add(primaryInitiator, true);
    }

    /**
     * Add a single primary initiator.
     * <p>
     * This calls {@link #schedule(Runnable, long)} or {@link #requestStartLink(RemoteServerPrimaryLink, long, boolean)}.
     *
     * @param primaryInitiator the primary initiator to be added
     * @param activate {@code true} if activation is to be scheduled
     */
    @GuardedBy("caller")
    protected final void add(RemoteServers.PrimaryInitiator primaryInitiator, boolean activate) {
        if (thisIsClosing.get()) {
            return;
        }
        LOG.debug("Adding primary initiator " + primaryInitiator);
        // The close listener is registered on the move from no links to one and removed in
        // remove() on the move back to none.
        if (theLinks.isEmpty()) {
            // Set a listener for session closure as long as there is a link
            theClientSessions.addCloseListener(theSessionCloseListener);
        }
        final RemoteServerPrimaryLink link = theLinks.computeIfAbsent(primaryInitiator.getName(),
            k -> theLinkFactory.create(primaryInitiator, this));
        if (activate) {
            // We only need to do this immediately if the primary links are already active
            // If they aren't, the activation of the manager will activate this link as well
            if (!thisIsActive) {
                // Not yet active, so activation starts every link, this one included.
                schedule(this::activate, 0L);
            }
            else {
                // Already active, so only this link needs starting.
                requestStartLink(link, 0L, true);
            }
        }
    }

    @Override
    public final synchronized boolean remove(String name) {
        final RemoteServerPrimaryLink link = theLinks.remove(name);
        if (link != null) {
            LOG.debug("Removing primary initiator " + name);
            // Cancel any pending link future
            cancelStartLink(link);
            // Close any connections
            link.closeConnections();
            if (theLinks.isEmpty()) {
                // Stop watching for session close events - we've got no more links
                thisIsActive = false;
                theClientSessions.removeCloseListener(theSessionCloseListener);
            }
            return true;
        }
        return false;
    }

    @Override
    public final synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check(String remoteServerName) {
        LOG.trace("Check requested for " + remoteServerName);
        final RemoteServerPrimaryLink link = theLinks.get(remoteServerName);
        if (link != null) {
            return link.check();
        }
        // An unknown name gives a completed result rather than a failed future.
        return CompletableFuture.completedFuture(RemoteServerServicesImpl.CHECK_MISSING);
    }

    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String serverName,
        String requestId) {
        LOG.trace("Registering secondary acceptor for request " + requestId);
        final RemoteServerPrimaryLink link = theLinks.get(serverName);
        if (link != null) {
            return link.registerSecondaryAcceptor(internalClient, requestId);
        }
        final CompletableFuture<Void> cf = new CompletableFuture<>();
        // An unknown name fails the returned future instead of throwing to the caller.
        cf.completeExceptionally(
            new ReverseConnectionException("Primary initiator " + serverName + " does not exist"));
        return cf;
    }

    @Override
    public final synchronized void requestStartLink(RemoteServerPrimaryLink link, long after, boolean activate) {
        LOG.trace("Request to start link " + link + " after " + after + "ms - activate=" + activate);
        // Requests made while inactive are dropped, not queued; activation later starts every link
        // anyway.
        if (thisIsClosing.get() || !thisIsActive) {
            LOG.trace("Cannot start link " + link + " as link manager not started");
            return;
        }
        final String serverName = link.getServerName();
        final Future<?> future = theLinkFutures.get(serverName);
        // Only one start per server name can be pending; another request meanwhile is ignored,
        // even with a different delay or activate flag.
        if (future == null) {
            if (after > 0L) {
                LOG.info("REMOTE_SERVER_PRIMARY_RETRYING", serverName, after);
            }
            // The task needs this lock, so the future is always stored before the task can remove
            // it.
            theLinkFutures.put(serverName, schedule(() -> startLink(link, activate), after));
        }
    }

    /**
     * Start connections to a remote server link.
     *
     * @param link the link
     * @param activate should we start the link immediately?
     */
    protected synchronized void startLink(RemoteServerPrimaryLink link, boolean activate) {
        LOG.trace("Starting link " + link + " activate=" + activate);
        if (thisIsClosing.get() || !thisIsActive) {
            LOG.trace("Cannot start link " + link + " as link manager not started");
        }
        else {
            // Removing the entry lets a later requestStartLink schedule again. The future is
            // normally this running task, so cancel(false) leaves its thread uninterrupted.
            final Future<?> future = theLinkFutures.remove(link.getServerName());
            if (future != null) {
                future.cancel(false);
            }
            link.startConnections(activate);
        }
    }

    @Override
    public final synchronized void cancelStartLink(RemoteServerPrimaryLink link) {
        LOG.trace("Cancelling start link for " + link);
        final Future<?> future = theLinkFutures.remove(link.getServerName());
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public final Future<?> schedule(Runnable runnable, long after) {
        // Delay is in milliseconds. Zero is submitted at once; a negative delay goes to schedule,
        // which treats it as no delay.
        if (after == 0L) {
            return theExecutor.submit(runnable);
        }
        return theExecutor.schedule(runnable, after, TimeUnit.MILLISECONDS);
    }

    /**
     * Convenience method for performing an action on all known {@link RemoteServerPrimaryLink}s.
     *
     * @param consumer the {@link Consumer} of the loop {@link RemoteServerPrimaryLink}
     */
    protected final synchronized void forEachLink(Consumer<RemoteServerPrimaryLink> consumer) {
        // The consumer runs while holding this monitor.
        theLinks.values().forEach(consumer);
    }

    /**
     * Check to see if there are any links.
     *
     * @return {@code true} if there are links to remote servers
     */
    @GuardedBy("caller")
    protected final boolean hasLinks() {
        return !theLinks.isEmpty();
    }

    /**
     * Session has closed.
     *
     * @param internalClient the session that closed
     */
    final synchronized void sessionClosed(InternalClient internalClient) {
        // Close events after stop are ignored.
        if (!thisIsClosing.get()) {
            // Pass the event onto all the links - if one is connected with this primary the link will handle it
            theLinks.values().forEach(link -> link.sessionClosed(internalClient));
        }
    }

    /**
     * Listener registered on {@link ClientSessions}.
     */
    private final class SessionCloseListener implements BiConsumer<InternalClient,ClientControl.CloseReason> {
        @Override
        public void accept(InternalClient internalClient, ClientControl.CloseReason closeReason) {
            // Called on the thread that reports the session close; sessionClosed takes the manager
            // lock.
            sessionClosed(internalClient);
        }
    }
}
