/*
 * Fans session events out to every notifier held in a copy-on-write listener support, and also
 * implements the add and remove operations on that set. Each event method reads the client from
 * the properties it receives and drops the event entirely when that client is a remote server
 * client. Otherwise it forwards the same arguments unchanged to each registered notifier. The
 * listener support is the only state, shared by registration and by all six event methods.
 */
package com.dortaria.diffusion.clients.properties.notifiers;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to support forwarding events to multiple listeners.
 *
 */
@ThreadSafe
public final class SessionEventNotifiersImpl implements SessionEventNotifiers {

    private static final Logger LOG = LoggerFactory.getLogger(SessionEventNotifiersImpl.class);

    /**
     * Single listener set used both by addNotifier and removeNotifier and by every event method
     * through apply.
     */
    private final ListenerSupport<SessionEventNotifier> theListenerSupport =
        new COWListListenerSupport<SessionEventNotifier>();

    @Override
    public void addNotifier(SessionEventNotifier notifier) {
        theListenerSupport.add(notifier);
    }

    @Override
    public void removeNotifier(SessionEventNotifier notifier) {
        theListenerSupport.remove(notifier);
    }

    @Override
    public void onSessionOpen(SessionProperties newProperties) {
        final Client client = newProperties.getClient();
        // Events for remote server clients reach no notifier at all, so listeners only ever see
        // sessions whose client reports false here.
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of new session, {}", client);
            // apply calls the given notifier method on each registered notifier with the same
            // properties object.
            theListenerSupport.apply(SessionEventNotifier::onSessionOpen, newProperties);
        }
    }

    @Override
    public void onSessionUpdate(Map<String, String> changedProperties, SessionProperties newProperties) {
        final Client client = newProperties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of change to {} : {}, {}", client, newProperties, changedProperties);
            // Both the previous values of changed properties and the full new properties are
            // passed through as received.
            theListenerSupport.apply(SessionEventNotifier::onSessionUpdate, changedProperties, newProperties);
        }
    }

    @Override
    public void onSessionClose(ClientControl.CloseReason reason, SessionProperties closeProperties) {
        final Client client = closeProperties.getClient();
        // Close events are filtered by the client in the closing properties, with the close reason
        // forwarded untouched.
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of session close, {}", client);
            theListenerSupport.apply(SessionEventNotifier::onSessionClose, reason, closeProperties);
        }
    }

    @Override
    public void onSessionReconnect(Map<String, String> changedProperties, SessionProperties newProperties) {
        final Client client = newProperties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of reconnect of {} : {}, {}", client, newProperties, changedProperties);
            theListenerSupport.apply(SessionEventNotifier::onSessionReconnect, changedProperties, newProperties);
        }
    }

    @Override
    public void onSessionFailover(Map<String, String> changedProperties, SessionProperties newProperties) {
        final Client client = newProperties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of failover of {} : {}, {}", client, newProperties, changedProperties);
            theListenerSupport.apply(SessionEventNotifier::onSessionFailover, changedProperties, newProperties);
        }
    }

    @Override
    public void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection) {
        final Client client = properties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of disconnect of {} : {}", client, properties);
            // The awaitingReconnection flag is forwarded unchanged, leaving each notifier to
            // decide how a pending reconnection is reported.
            theListenerSupport.apply(SessionEventNotifier::onSessionDisconnect, properties, awaitingReconnection);
        }
    }

    @Override
    public String toString() {
        // Reports only the simple class name, not the registered notifiers.
        return getClass().getSimpleName();
    }

}
