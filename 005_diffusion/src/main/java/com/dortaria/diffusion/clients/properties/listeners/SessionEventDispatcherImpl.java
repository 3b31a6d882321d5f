package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link SessionEventDispatcher}.
 */
@ThreadSafe
final class SessionEventDispatcherImpl
    implements SessionEventDispatcher, SessionEventSender {

    /**
     * Upper bound on events queued before initialisation. A dispatching thread that finds the
     * backlog this full blocks until drain has run. Defaults to 1023 when the system property is
     * not set.
     */
    private static final int MAX_BACKLOG_LENGTH = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.sessionpropertiesdispatcher.backloglength",
        1023);

    private static final Logger LOG = I18nLogger.getLogger(SessionEventDispatcherImpl.class);

    private final SessionEventListenerKey listenerKey;
    private final SessionEventListenerContext listenerContext;

    /**
     * Non-null only until drain completes. Events dispatched before then are queued here so they
     * follow the initial snapshot. It is set to null under backlogLock, which is how dispatchEvent
     * detects the switch to direct sending.
     */
    private volatile Queue<SessionPropertiesEvent> initialisationBacklog =
        new ArrayDeque<>(MAX_BACKLOG_LENGTH);
    private final ReentrantLock backlogLock = new ReentrantLock();
    /**
     * Signalled by drain so that a thread blocked on a full backlog can go on and send directly.
     */
    private final Condition initialised = backlogLock.newCondition();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final SessionEventSender sender;

    /**
     * Constructor.
     *
     * @param listenerKey the key of the session listener
     * @param sender the sender of batches of session properties events
     * @param listenerContext the context for the session event listener
     */
    SessionEventDispatcherImpl(
            SessionEventListenerKey listenerKey,
            SessionEventSender sender,
            SessionEventListenerContext listenerContext) {

        this.listenerKey = listenerKey;
        this.sender = sender;
        this.listenerContext = listenerContext;
    }

    @Override
    public SessionEventListenerKey getListenerKey() {
        return listenerKey;
    }

    @Override
    public SessionEventListenerContext getListenerContext() {
        return listenerContext;
    }

    /**
     * Builds an open event for each selected client already connected, plus a DISCONNECTED update
     * for each one awaiting reconnection, then merges the events queued meanwhile. Only one call
     * is allowed; a second throws IllegalStateException from drain.
     */
    @Override
    public void initialise(Collection<Client> initialClients) {
        int numberOfClients = initialClients.size();

        LOG.debug("{} initialising {} clients", this, numberOfClients);

        Set<SessionId> initialSessionIds = new HashSet<>(numberOfClients);
        List<SessionPropertiesEvent> events = new ArrayList<>(numberOfClients);

        for (Client client : initialClients) {
            SessionProperties sessionProperties = client.getSessionProperties();
            if (listenerContext.selects(sessionProperties)) {
                InternalSessionId sessionId = client.getSessionId();
                Map<String, String> filteredProperties = listenerContext.filterProperties(sessionProperties);
                initialSessionIds.add(sessionId);
                events.add(SessionPropertiesEvent.createOpenEvent(
                                sessionId,
                                filteredProperties));
                // The DISCONNECTED update follows its open event, so the listener learns of the
                // session before learning it is disconnected. Old and new values are the same map
                // because no property changed.
                if (client.isAwaitingReconnection()) {
                    events.add(SessionPropertiesEvent.createUpdateEvent(
                        sessionId,
                        ClientControl.SessionPropertiesStream.EventType.DISCONNECTED,
                        filteredProperties,
                        filteredProperties));
                }
            }
        }

        drain(initialSessionIds,
              events);

        LOG.debug("{} initialised", this);
    }

    /**
     * Appends queued events after the snapshot events, sends them as one batch, then nulls the
     * backlog so later events go straight to the sender. All of this runs under backlogLock, so no
     * dispatcher can add to the backlog between the final poll and the null assignment.
     */
    private void drain(Set<SessionId> initialSessionIds, List<SessionPropertiesEvent> events) {
        LOG.debug("{} draining", this);

        // The backlog is replaced by null once drained, so this may only
        // be called once.
        Queue<SessionPropertiesEvent> backlog = initialisationBacklog;
        if (backlog == null) {
            throw new IllegalStateException("This dispatcher has already been initialised.");
        }

        backlogLock.lock();
        try {
            // Loop only when closed false
            while (!closed.get()) {
                SessionPropertiesEvent event = backlog.poll();
                if (event == null) {
                    // An empty list sends nothing, so a listener with no matching sessions and no
                    // queued events receives no batch.
                    if (!events.isEmpty()) {
                        sendEvents(new SessionPropertiesEventBatch(events));
                    }
                    // Cleared while the lock is still held. dispatchEvent compares its local copy
                    // with this field under the same lock to detect the change.
                    initialisationBacklog = null;
                    return;
                }

                // While draining we need to add the open events for all
                // current clients and then discard all queued open events
                // for any clients which were in the set of current clients
                // (otherwise we would send duplicate open events to the client).
                if (event.getType() == SessionPropertiesEvent.Type.OPEN &&
                    initialSessionIds.contains(event.sessionId())) {
                    continue;
                }

                events.add(event);
            }

        } finally {
            // Runs both on normal completion and when close stopped the loop, releasing every
            // dispatcher thread blocked on a full backlog.
            initialised.signalAll();
            backlogLock.unlock();
        }
    }

    @Override
    public void onSessionOpen(SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchEvent(SessionPropertiesEvent.createOpenEvent(
                            properties.getClient().getSessionId(),
                            listenerContext.filterProperties(properties)));
        }
    }

    @Override
    public void onSessionUpdate(
            Map<String, String> oldValues, SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchUpdateEvent(
                ClientControl.SessionPropertiesStream.EventType.UPDATED,
                oldValues,
                properties);
        }
    }

    @Override
    public void onSessionClose(
            ClientControl.CloseReason reason, SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            InternalSessionId sessionId = properties.getClient().getSessionId();
            // the close of the listening session itself is not reported
            if (!sessionId.equals(listenerKey.getSessionId())) {
                dispatchEvent(SessionPropertiesEvent.createCloseEvent(
                        sessionId,
                        reason,
                        listenerContext.filterProperties(properties)));
            }
        }
    }

    @Override
    public void onSessionReconnect(
            Map<String, String> oldValues, SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchUpdateEvent(
                ClientControl.SessionPropertiesStream.EventType.RECONNECTED,
                oldValues,
                properties);
        }
    }

    @Override
    public void onSessionFailover(
            Map<String, String> oldValues, SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchUpdateEvent(
                ClientControl.SessionPropertiesStream.EventType.FAILED_OVER,
                oldValues,
                properties);
        }
    }

    @Override
    public void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection) {
        // A disconnection is reported only when the session may reconnect; other disconnections
        // produce no event here.
        if (awaitingReconnection && listenerContext.selects(properties)) {
            dispatchDisconnectedEvent(properties);
        }
    }

    /**
     * Only the first call logs; later calls have no effect. Closing stops a drain in progress from
     * taking further events from the backlog.
     */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            LOG.debug("{} closed", this);
        }
    }

    private void dispatchUpdateEvent(
            ClientControl.SessionPropertiesStream.EventType eventType,
            Map<String, String> oldValues,
            SessionProperties properties) {
        // Old values are reduced to the properties of interest first. An UPDATED event that
        // changed only unwatched properties is therefore dropped: watching {"A"}, a change to "B"
        // alone gives an empty map and nothing is sent.
        Map<String, String> filteredOldValues =
            listenerContext.filterPropertyMap(oldValues);

        // Will only send to client if either:
        // 1) the filtered old values are not empty
        // 2) if an event type other than 'UPDATED' is given
        if (!filteredOldValues.isEmpty() ||
            eventType != ClientControl.SessionPropertiesStream.EventType.UPDATED) {
            dispatchEvent(SessionPropertiesEvent.createUpdateEvent(
                              properties.getClient().getSessionId(),
                              eventType,
                              filteredOldValues,
                              listenerContext.filterProperties(properties)));
        }
    }

    private void dispatchDisconnectedEvent(SessionProperties properties) {
        Map<String, String> filteredProperties = listenerContext.filterProperties(properties);
        dispatchEvent(SessionPropertiesEvent.createUpdateEvent(
            properties.getClient().getSessionId(),
            ClientControl.SessionPropertiesStream.EventType.DISCONNECTED,
            filteredProperties,
            filteredProperties));
    }

    /**
     * Events are queued while initialisation is pending so they arrive after the initial snapshot.
     * Once the backlog is null they are sent immediately.
     */
    private void dispatchEvent(SessionPropertiesEvent event) {
        Queue<SessionPropertiesEvent> backlog = initialisationBacklog;
        if (backlog != null) {
            // !! ONLY OPERATE ON THE LOCAL BACKLOG VARIABLE
            // The current backlog will, once the dispatcher has
            // been initialised, be replaced by null, so if we use
            // a volatile read of `this.initialisationBacklog` subsequent
            // to `if (backlog != null)`, we might NPE.
            backlogLock.lock();
            try {
                // Comparing with the field under the lock catches a drain that completed after the
                // unlocked read. The event then goes directly to the sender.
                if (backlog != initialisationBacklog) {
                    // state changed to no longer initialising, send directly.
                }
                else if (backlog.size() >= MAX_BACKLOG_LENGTH) {
                    // too many outstanding events; block until the
                    // dispatcher is fully initialised.
                    try {
                        // await releases backlogLock while waiting, which lets drain acquire it
                        // and empty the backlog.
                        initialised.await();
                    } catch (InterruptedException e) {
                        // The interruption is rethrown unchecked, and this event is not sent.
                        throw new DiffusionInterruptedException(e);
                    }

                    // and send directly
                }
                else {
                    backlog.add(event);
                    return;
                }
            } finally {
                backlogLock.unlock();
            }
        }

        // Sent outside backlogLock, so a slow sender does not hold up threads that are queuing
        // events.
        sendEvent(event);
    }

    private void sendEvent(SessionPropertiesEvent event) {
        sendEvents(new SessionPropertiesEventBatch(event));
    }

    @Override
    public synchronized void sendEvents(
            SessionPropertiesEventBatch batch) {
        // synchronized so that batches sent while draining and while
        // dispatching are sent one at a time.
        sender.sendEvents(batch);
    }

    @Override
    public String toString() {
        return "Session Event Dispatcher for " + listenerKey;
    }
}
