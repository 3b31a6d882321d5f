/*
 * Broadcasts a new MQTT session to every connected cluster peer and passes back the sessions those
 * peers refuse to take over. One notification holding the session id, client id and principal is
 * built once and sent through each peer's take-over service. Each reply is handled as it
 * completes, so onTakeOverNotPermitted may be called after this method returns, once per
 * conflicting id per peer. A failed reply only logs a warning.
 */
package com.dortaria.diffusion.mqtt.sessiontakeover;

import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Detects and broadcasts new MQTT sessions to peers and notifies them of the prior existence of the same client id.
 *
 */
@Immutable
public final class ClusterMQTTSessionTakeOver implements MQTTSessionTakeOver {

    private static final Logger LOG = I18nLogger.getLogger(ClusterMQTTSessionTakeOver.class);

    /**
     * Read on every call, so peers that connect later get later notifications.
     */
    private final ClusterPeerConnectionManager connectionManager;

    /**
     * Construct
     *
     * @param connectionManager manager for the connections to other peers in the cluster.
     */
    public ClusterMQTTSessionTakeOver(ClusterPeerConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void onNewMQTTSession(
            InternalSessionId sessionId,
            String clientId,
            String principal,
            Consumer<InternalSessionId> onTakeOverNotPermitted) {

        final MQTTSessionNotification request = new MQTTSessionNotification(sessionId, clientId, principal);

        connectionManager.getConnections()
            .forEach(c ->
                c.getServiceLocator()
                    .obtainService(ServerServices.MQTT_SESSION_TAKE_OVER)
                    .sendCommand(request)
                    .whenComplete((x, e) -> {
                        // A null result counts as a failure: nothing reaches the caller, and the
                        // warning names the peer, the client id and the exception, if any.
                        if (x != null) {
                            x.getConflictingSessions().forEach(onTakeOverNotPermitted::accept);
                        } else if (LOG.isWarnEnabled()) {
                            LOG.warn(
                                "MQTT_SESSION_TAKE_OVER_FAILED",
                                c.getPeerClusterMember().getServerName(),
                                clientId,
                                e);
                        }
                    }));
    }
}
