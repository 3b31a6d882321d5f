/*
 * Registers session event listeners for clients. A registration request is parsed into a listener
 * context with an optional session query, then wrapped in a dispatcher whose sender matches the
 * client's protocol version. The dispatcher is stored under a key of session id and conversation
 * id, the client is answered, and only then is the dispatcher added to the shared notifiers and
 * initialised on the background pool with the sessions that currently match. Two maps, both
 * guarded by this instance's monitor, track dispatchers by key and keys by owning session. The
 * second map lets a session close remove every listener that session registered.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class SessionEventServicesImpl implements SessionEventServices {

    private static final I18nLogger LOG = I18nLogger.getLogger(SessionEventServicesImpl.class);
    private final ClientSessions theClientSessions;
    private final SessionEventNotifiers theNotifiers;
    private final ScheduledExecutorService theExecutor;
    private final SessionIndex theSessionIndex;
    private final OneWayServiceLocator theOneWayServiceLocator;
    private final SessionEventSenderFactories theSenderFactories;

    /**
     * Primary registry: at most one dispatcher per listener key, enforced by putDispatcher.
     */
    @GuardedBy("this") private final Map<SessionEventListenerKey, SessionEventDispatcher> theDispatchers
        = new HashMap<SessionEventListenerKey, SessionEventDispatcher>();

    /**
     * Secondary index from owning session to its listener keys, kept in step with theDispatchers
     * by putDispatcher and removeDispatcher so sessionClosed can find every key of a closing
     * session.
     */
    @GuardedBy("this") private final Map<InternalSessionId, Set<SessionEventListenerKey>> theListenersBySession
        = new HashMap<InternalSessionId, Set<SessionEventListenerKey>>();

    public SessionEventServicesImpl(
        final ClientSessions clientSessions,
        final SessionEventNotifiers notifiers,
        final SessionEventSenderFactories senderFactories,
        final SessionIndex sessionIndex,
        final OneWayServiceLocator oneWayServiceLocator,
        final CommonThreadPools threadPools) {

        theClientSessions = clientSessions;
        theNotifiers = notifiers;
        theSenderFactories = senderFactories;
        theSessionIndex = sessionIndex;
        theOneWayServiceLocator = oneWayServiceLocator;
        theExecutor = threadPools.getBackgroundThreadPool();
        // When any client session closes, all listeners registered by that session are removed and
        // closed.
        clientSessions.addCloseListener(client -> sessionClosed(client.getSessionId()));
    }

    @Override
    public final void registerListener(
        final InternalClient client,
        final SessionEventListenerRegistrationRequest request,
        final CommandService.ServiceCallback<ErrorReportList> callback) {
        LOG.debug("Registering session event listener for client {}", client);

        final SessionEventListenerContext context;
        try {
            // An invalid session filter is reported by responding with the parser's error list
            // rather than failing the callback, and nothing is stored.
            context = createListenerContext(request);
        } catch (ParserException ex) {
            LOG.debug("Failed to register listener for client {} - Invalid session query", client);
            callback.respond(new ErrorReportList(ex.getErrors()));
            return;
        }

        ConversationId cid = request.getConversationID();

        final SessionEventListenerKey key = new SessionEventListenerKey(client.getSessionId(), cid);
        // The sender factory is chosen by the registering client's protocol version, so the same
        // dispatcher type can send over different protocol formats.
        final SessionEventDispatcher dispatcher = new SessionEventDispatcherImpl(
            key,
            theSenderFactories
                .getFactory(client.getProtocolVersion())
                .create(cid, client, theOneWayServiceLocator),
            context);

        try {
            // On a key clash the existing dispatcher is kept, the callback fails with
            // HANDLER_CONFLICT, and the new dispatcher is never added to the notifiers.
            putDispatcher(dispatcher);
        } catch (HandlerConflictException ex) {
            String message = ex.getMessage();
            LOG.warn("CONTROL_SERVICE_REJECTED_BINDING", key, message);
            callback.fail(ErrorReason.HANDLER_CONFLICT, message);
            return;
        }

        // The client is answered before startDispatch runs, so the dispatcher is hooked to session
        // events and initialised only after the success response has been issued.
        callback.respond(ErrorReportList.SUCCESS);
        LOG.info("SESSION_EVENT_LISTENER_REGISTERED", key);

        startDispatch(dispatcher);
    }

    protected final synchronized void putDispatcher(SessionEventDispatcher dispatcher)
        throws HandlerConflictException {

        final SessionEventListenerKey key = dispatcher.getListenerKey();
        // putIfAbsent under the monitor makes the check and insert one step; a non-null return
        // means another registration already owns the key.
        final SessionEventDispatcher currentDispatcher = theDispatchers.putIfAbsent(key, dispatcher);

        if (currentDispatcher != null) {
            throw new HandlerConflictException("A session event listener is already registered for " + key);
        }

        theListenersBySession
            .computeIfAbsent(key.getSessionId(), s -> new HashSet<>())
            .add(key);
    }

    protected void startDispatch(final SessionEventDispatcher dispatcher) {
        synchronized (this) {
            // Identity check under the same monitor as removeDispatcher: if the listener was
            // deregistered, or its session closed, after putDispatcher, the stale dispatcher is
            // not added to the notifiers.
            if (theDispatchers.get(dispatcher.getListenerKey()) != dispatcher) {
                return;
            }
            theNotifiers.addNotifier(dispatcher);
        }
        // Initialisation runs on the background pool and looks the dispatcher up again by key, so
        // a listener removed before the task runs is skipped.
        theExecutor.execute(new Runnable() {
            @Override
            public void run() {
                initialiseDispatcher(dispatcher.getListenerKey());
            }
        });
    }

    /**
     * Holds the monitor while the dispatcher is initialised, so registrations and removals wait
     * until the initial session set has been handed over. A null query means no filter, so every
     * current client is used; otherwise the session index evaluates the query.
     */
    private synchronized void initialiseDispatcher(SessionEventListenerKey key) {
        SessionEventDispatcher dispatcher = theDispatchers.get(key);
        if (dispatcher != null) {
            Query<SessionProperties> sessionQuery = dispatcher.getListenerContext().getSessionQuery();
            dispatcher.initialise(sessionQuery == null ?
                theClientSessions.getClients() :
                theSessionIndex.evaluateClients(sessionQuery));
        }
    }


    @Override
    public final void deregisterListener(
        final InternalSessionId sessionId,
        final ConversationId cid) {

        doRemoveDispatcher(new SessionEventListenerKey(sessionId, cid));
    }

    /**
     * Runs under the monitor; doRemoveDispatcher reenters it through the synchronized
     * removeDispatcher, which Java monitors allow.
     */
    private synchronized void sessionClosed(InternalSessionId sessionId) {
        final Set<SessionEventListenerKey> listeners = theListenersBySession.get(sessionId);
        if (listeners != null) {
            // Do a copy because otherwise we'll get a ConcurrentModificationException as doRemoveDispatcher will
            // be modifying the Set through removeDispatcher.
            new HashSet<>(listeners).forEach(this::doRemoveDispatcher);
        }
    }

    private void doRemoveDispatcher(SessionEventListenerKey key) {
        if (removeDispatcher(key)) {
            LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED", key);
        }
    }

    /**
     * Returns true only when the key was present, so a repeated deregister or a deregister after a
     * session close returns false and logs nothing. An emptied key set is dropped from the index
     * so closed or idle sessions leave no entry behind, and the dispatcher is detached from the
     * notifiers before it is closed.
     */
    protected synchronized boolean removeDispatcher(SessionEventListenerKey key) {
        final SessionEventDispatcher dispatcher = theDispatchers.remove(key);
        if (dispatcher != null) {
            InternalSessionId sessionId = key.getSessionId();
            Set<SessionEventListenerKey> listeners = theListenersBySession.get(sessionId);
            if (listeners != null) {
                listeners.remove(key);
                if (listeners.isEmpty()) {
                    theListenersBySession.remove(sessionId);
                }
            }
            theNotifiers.removeNotifier(dispatcher);
            dispatcher.close();
            return true;
        }
        return false;
    }

    /**
     * A missing filter gives a null query, which initialiseDispatcher treats as matching all
     * sessions; parseQuery may throw ParserException for a malformed filter.
     */
    protected final SessionEventListenerContext createListenerContext(
        final SessionEventListenerRegistrationRequest request)
    throws ParserException {
        final String sessionFilter = request.getSessionFilter();
        final Query<SessionProperties> sessionQuery = sessionFilter == null ?
            null :
            theSessionIndex.parseQuery(sessionFilter);

        return new SessionEventListenerContext(
            request.isClusterAware(),
            sessionFilter,
            sessionQuery,
            request.getRequestedProperties(),
            request.getSessionStartTime());
    }

    protected final OneWayServiceLocator getOneWayServiceLocator() {
        return theOneWayServiceLocator;
    }

    @Override
    public final ScheduledExecutorService getExecutor() {
        return theExecutor;
    }

    @Override
    public final SessionEventSenderFactories getSenderFactories() {
        return theSenderFactories;
    }

    /**
     * Synchronized lookup so callers in this package see the registry state as last written under
     * the monitor.
     */
    final synchronized SessionEventDispatcher getDispatcher(SessionEventListenerKey key) {
        return theDispatchers.get(key);
    }

    @Override
    public String toString() {
        return "SessionEventServices";
    }

}
