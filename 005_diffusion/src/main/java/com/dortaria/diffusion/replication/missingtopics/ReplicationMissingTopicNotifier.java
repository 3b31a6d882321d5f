/*
 * Missing-topic notifier that forwards a notification to one cluster peer as a command sent to the
 * peer's missing-topic handling service. It turns the selector into its expression string and
 * sends it together with the session properties and the server names and IDs the event has passed
 * through.
 */
package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Replication missing-topic notifier.
 */
@Immutable
public final class ReplicationMissingTopicNotifier implements MissingTopicNotifier {

    private final ClusterPeerConnection peer;

    /**
     * Constructor.
     * @param peer the cluster peer to notify
     */
    public ReplicationMissingTopicNotifier(ClusterPeerConnection peer) {
        this.peer = peer;
    }

    @Override
    public CompletableFuture<Void> notify(InternalTopicSelector selector, Map<String, String> sessionProperties,
            List<String> serverNames, List<Long> serverIds) {
        // The service is looked up on every call rather than cached, so each notification uses the
        // peer's current service locator.
        final ServiceReference<MissingTopicEvent, Void> serviceReference = peer.getServiceLocator()
                .obtainService(ServerServices.PEER_HANDLE_MISSING_TOPIC);
        // When the peer offers no such service, nothing is sent and the call still completes
        // normally.
        if (serviceReference != null) {
            serviceReference.sendCommand(new MissingTopicEvent(selector.getExpression(), sessionProperties,
                    serverNames, serverIds));
        }
        // The future is already complete when returned, whether or not a command was sent, so
        // callers never wait for the peer's reply.
        return CompletableFuture.completedFuture(null);
    }
}
