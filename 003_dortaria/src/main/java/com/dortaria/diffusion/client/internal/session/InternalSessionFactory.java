package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;

/**
 * A factory for internal sessions.
 *
 */
public interface InternalSessionFactory {
    /**
     * @param attributes
     *            the attributes of the session.
     * @param services
     *            the set of client sevices.
     * @param sessionActivityMonitor
     *            the monitor of the session's activity.
     * @param topicRouting
     *            the topic routing of the session.
     * @param handshakeEventListener
     *            the listener of connection handshake events.
     * @return an internal session.
     */
    InternalSession create(
        SessionAttributes attributes,
        MutableServiceRegistry services,
        SessionActivityMonitor sessionActivityMonitor,
        TopicRouting topicRouting,
        ConnectionHandshakeEventListener handshakeEventListener);
}
