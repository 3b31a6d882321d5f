package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.dispatcher.Dispatcher;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base class of the links of a secondary server to its primary: holds the
 * session to the primary, the listeners told when it connects and
 * disconnects, the handler of the primary's topic removal state queries and
 * the filter of the missing topic notifications passed to the primary.
 */
@ThreadSafe
abstract class AbstractRemoteServerSecondaryLink extends AbstractRemoteServerLink implements RemoteServerSecondaryLink {

    private static final Logger LOG = I18nLogger.getLogger(AbstractRemoteServerSecondaryLink.class);

    private final ExtendedSessionFactory theSessionFactory;
    private final RemoteServerConfigurationProvider theConfigurationProvider;

    /**
     * The selectors whose missing topics are notified to the primary, or null
     * if none are.
     */
    private final InternalTopicSelector theMissingTopicSelector;

    @GuardedBy("this")
    private final Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration> theListeners =
        new IdentityHashMap<>();

    @GuardedBy("this")
    private final Map<RemoteServerListener, Dispatcher<Runnable>> theDispatchers = new IdentityHashMap<>();

    @GuardedBy("this")
    private RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration theQueryHandlerRegistration;

    /**
     * The connected session, or null.
     */
    private volatile Session theSession;

    /**
     * Constructor.
     *
     * @param secondaryServer the definition of the remote server
     * @param sessionFactory the factory of the sessions to the primary
     * @param licence the licence
     * @param configurationProvider provides the credentials and session
     *        properties of each connection
     * @param topicSelectorParser parses the missing topic notification filter
     */
    AbstractRemoteServerSecondaryLink(
        RemoteServers.SecondaryServer secondaryServer,
        ExtendedSessionFactory sessionFactory,
        LicenceQuery licence,
        RemoteServerConfigurationProvider configurationProvider,
        ServerTopicSelectorParser topicSelectorParser) {
        super((RemoteServerDefinition) secondaryServer, licence);
        theSessionFactory = sessionFactory;
        theConfigurationProvider = configurationProvider;
        final String filter = secondaryServer.getMissingTopicNotificationFilter();
        theMissingTopicSelector = filter == null || filter.isEmpty() ? null : topicSelectorParser.parse(filter);
    }

    /**
     * @return the identity of the primary server: its URL or host name
     */
    abstract String getPrimaryIdentity();

    /**
     * Called with the lock held when a new listener is registered.
     *
     * @param listener the listener
     */
    abstract void onListenerRegistered(RemoteServerListener listener);

    /**
     * Called with the lock held when the connected session closes.
     */
    @GuardedBy("caller")
    abstract void onDisconnected();

    final ExtendedSessionFactory getSessionFactory() {
        return theSessionFactory;
    }

    /**
     * @return the connected session, or null
     */
    final Session getSession() {
        return theSession;
    }

    /**
     * @return the configuration of the next connection
     */
    final CompletableFuture<RemoteServerConfiguration> getConfiguration() {
        return theConfigurationProvider.provide(getDefinition());
    }

    /**
     * @return the error handler of the sessions to the primary
     */
    final Session.ErrorHandler getErrorHandler() {
        return (session, error) ->
            LOG.error("REMOTE_SERVER_CONNECTION_FAILED", getServerName(), getPrimaryIdentity(), error);
    }

    final synchronized boolean hasListeners() {
        return !theListeners.isEmpty();
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    final synchronized void removeListener(RemoteServerListener listener) {
        theListeners.remove(listener);
        theDispatchers.remove(listener);
    }

    /**
     * Marks the link connected with a session and tells the listeners.
     *
     * @param session the session to the primary
     */
    final synchronized void setConnected(Session session) {
        theSession = session;
        setState(State.CONNECTED);
        clearFailureMessage();
        // The primary queries this link about the removal state of its topics
        ((RemoteServerTopicRouting) session.feature(InternalTopics.class).getTopicRouting())
            .setTopicRemovalStateQueryHandler(this);
        theDispatchers.forEach((listener, dispatcher) ->
            dispatcher.put(() -> listener.onRemoteServerConnected(getServerName(), session)));
    }

    /**
     * Forgets the connected session and tells the listeners that it is
     * disconnected. Does nothing if no session is connected.
     */
    final synchronized void notifyDisconnection() {
        if (theSession == null) {
            return;
        }
        theSession = null;
        theDispatchers.forEach((listener, dispatcher) ->
            dispatcher.put(() -> listener.onRemoteServerDisconnected(getServerName())));
    }

    @Override
    public final synchronized RemoteServerRegistry.RemoteServerListenerRegistration registerListener(
        RemoteServerRegistry.RemoteServerListenerRegistration listenerRegistration,
        Dispatcher<Runnable> dispatcher) {
        final RemoteServerListener listener = listenerRegistration.getListener();
        final RemoteServerRegistry.RemoteServerListenerRegistration existing = theListeners.get(listener);
        if (existing != null) {
            return existing;
        }
        theListeners.put(listener, listenerRegistration);
        theDispatchers.put(listener, dispatcher);
        onListenerRegistered(listener);
        return listenerRegistration;
    }

    /**
     * Removes the listener. The connection to the primary is closed when no
     * listener remains.
     */
    @Override
    public void unregisterListener(RemoteServerListener listener) {
        final Session session;
        synchronized (this) {
            removeListener(listener);
            if (hasListeners() || getState() == State.CLOSED) {
                return;
            }
            session = theSession;
            notifyDisconnection();
            setState(State.INACTIVE);
        }
        // Closed without the lock, which the connection listener takes; the session is already forgotten
        if (session != null) {
            session.close();
        }
    }

    @Override
    public final synchronized RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration
        registerTopicRemovalStateQueryHandler(
            RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration handlerRegistration) {
        if (theQueryHandlerRegistration != null) {
            if (theQueryHandlerRegistration.getQueryHandler() != handlerRegistration.getQueryHandler()) {
                throw new IllegalStateException(
                    "Query handler " + theQueryHandlerRegistration.getQueryHandler() + " already registered");
            }
            return theQueryHandlerRegistration;
        }
        theQueryHandlerRegistration = handlerRegistration;
        return handlerRegistration;
    }

    @Override
    public final synchronized void unregisterTopicRemovalStateQueryHandler(
        TopicRemovalStateQueryHandler handler) {
        if (theQueryHandlerRegistration != null && theQueryHandlerRegistration.getQueryHandler() == handler) {
            theQueryHandlerRegistration = null;
        }
    }

    @Override
    public final synchronized RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration
        getTopicRemovalStateQueryHandler() {
        return theQueryHandlerRegistration;
    }

    @Override
    public final CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(String path) {
        final RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registration =
            getTopicRemovalStateQueryHandler();
        if (registration == null) {
            // No local topics of the primary: nothing is subscribed to the topic here
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
        return registration.getQueryHandler().queryTopicRemovalState(path);
    }

    /**
     * Closes the link for good and gives back the listener registrations.
     */
    @Override
    public List<RemoteServerRegistry.RemoteServerListenerRegistration> onRemoval() {
        final Session session;
        final List<RemoteServerRegistry.RemoteServerListenerRegistration> result;
        synchronized (this) {
            session = theSession;
            notifyDisconnection();
            setState(State.CLOSED);
            result = new ArrayList<>(theListeners.values());
            theListeners.clear();
            theDispatchers.clear();
        }
        // Closed without the lock, which the connection listener takes; the session is already forgotten
        if (session != null) {
            session.close();
        }
        return result;
    }

    @Override
    public final boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector) {
        return theMissingTopicSelector != null && theMissingTopicSelector.isRelated(selector);
    }

    /**
     * Returns null if the selector is not one whose missing topics are
     * notified, if no session is connected or if the primary does not support
     * missing topic notifications.
     */
    @Override
    public final MissingTopicNotifier getMissingTopicNotifier(SessionId sessionId, InternalTopicSelector selector) {
        final Session session = theSession;
        if (session == null || !wouldNotifyMissingTopicsFor(selector)) {
            return null;
        }
        final InternalTopics topics = session.feature(InternalTopics.class);
        if (!topics.supportsMissingTopicNotifications()) {
            return null;
        }
        return (notifiedSelector, properties, serverNames, serverIds) -> topics
            .notifyMissingTopic(notifiedSelector, properties, serverNames, serverIds)
            .handle((r, ex) -> {
                if (ex != null) {
                    LOG.warn(
                        "Remote server {} failed to propagate missing topic notification for selector '{}' by " +
                            "session '{}' to '{}'",
                        getServerName(),
                        notifiedSelector,
                        sessionId,
                        getPrimaryIdentity(),
                        ex);
                }
                return null;
            });
    }

    /**
     * Listens to the state of a session to the primary: its close is a
     * disconnection of the link.
     */
    final class ConnectionListener implements Session.Listener {
        @Override
        public void onSessionStateChanged(Session session, Session.State oldState, Session.State newState) {
            if (newState.isClosed()) {
                synchronized (AbstractRemoteServerSecondaryLink.this) {
                    // Only the loss of the connected session counts: one closed by the link is forgotten first
                    if (session == theSession) {
                        onDisconnected();
                    }
                }
            }
        }
    }
}
