/*
 * Keeps at most one session properties listener per session, whatever conversation registered it.
 * Registration builds a dispatcher whose context has no filter or query, is not cluster aware and
 * has a start time of 0, stores it, answers the client, then adds it to the shared notifiers. It
 * then initialises the dispatcher on the background pool with every currently open client. A
 * listener is removed either by an explicit deregister or automatically when its session closes.
 * Only access to theDispatcherMap is synchronized, on the map itself; notifier changes, callbacks
 * and closing happen outside that lock.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class SessionPropertiesListenerRegistryImpl
    implements SessionPropertiesListenerRegistry {

    private static final I18nLogger LOG = I18nLogger.getLogger(SessionPropertiesListenerRegistryImpl.class);

    private final ClientSessions theClientSessions;
    private final SessionEventNotifiers theDispatchers;
    private final ScheduledExecutorService theExecutorService;

    /**
     * Keyed by session id alone, so the conversation id in the dispatcher's key does not allow a
     * second listener for the same session.
     */
    private final Map<InternalSessionId, SessionEventDispatcher>
        theDispatcherMap = new HashMap<InternalSessionId, SessionEventDispatcher>();

    public SessionPropertiesListenerRegistryImpl(
        final ClientSessions clientSessions,
        final SessionEventNotifiers dispatchers,
        final CommonThreadPools threadPools) {

        theClientSessions = clientSessions;
        theDispatchers = dispatchers;
        theExecutorService = threadPools.getBackgroundThreadPool();

        clientSessions.addCloseListener(c -> deregister(c.getSessionId()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register(
        InternalSessionId sessionId,
        ConversationId cid,
        Set<String> requiredProperties,
        SessionEventSender eventSender,
        CommandService.ServiceCallback<Void> callback) {
        final SessionEventDispatcherImpl dispatcher;

        synchronized (theDispatcherMap) {
            LOG.debug("Registering listener for {} - {} ", sessionId, requiredProperties);

            // A second registration for a session that already has a listener fails with
            // HANDLER_CONFLICT and leaves the existing listener in place, even if the conversation
            // id differs.
            if (theDispatcherMap.containsKey(sessionId)) {
                String message = "A session properties listener is already registered.";
                LOG.warn("CONTROL_SERVICE_REJECTED_BINDING", sessionId, message);
                callback.fail(ErrorReason.HANDLER_CONFLICT, message);
                return;
            }

            dispatcher = new SessionEventDispatcherImpl(
                new SessionEventListenerKey(sessionId, cid),
                eventSender,
                new SessionEventListenerContext(
                    false,
                    null,
                    null,
                    requiredProperties.isEmpty() ? null
                                                 : requiredProperties,
                    0L));

            theDispatcherMap.put(sessionId, dispatcher);
        }

        // The response and the notifier registration happen outside the map lock, which therefore
        // protects only the map contents.
        callback.respond(null);

        theDispatchers.addNotifier(dispatcher);

        // Initialise the listener with the currently open sessions asynchronously
        theExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // With no session query in the context, the initial set is every client currently
                // known to the client sessions.
                dispatcher.initialise(theClientSessions.getClients());
            }
        });
    }

    /**
     * Deregister the listener.
     *
     * @param client the client to deregister.
     */
    @Override
    public void deregister(InternalSessionId client) {
        final SessionEventDispatcher removed;

        // Only the caller whose remove returns the dispatcher goes on to detach and close it. An
        // explicit deregister followed by the session's close listener therefore closes the
        // dispatcher once.
        synchronized (theDispatcherMap) {
            removed = theDispatcherMap.remove(client);
        }

        if (removed != null) {
            LOG.debug("Unregistered listener for {}", client);
            theDispatchers.removeNotifier(removed);
            removed.close();
        }
    }

    @Override
    public String toString() {
        return "SessionPropertiesListenerRegistry";
    }
}
