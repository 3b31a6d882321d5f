/*
 * Missing-topic notifier factory that adds cluster peers to the base factory's notifiers. On start
 * it takes a peer connection manager from the supplier, and create uses it to pick a peer that
 * handles missing topics for the selector's path prefix. A notifier is built when the base factory
 * would build one or when such a peer exists. When the selector resolves to no topics, a local
 * notifier is preferred and the peer is the fallback; the result is then combined with the base
 * factory's other notifiers.
 */
package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.CompositeMissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerSupplier;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.fanout.FanOutMissingTopicNotifiers;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.servers.RemoteServerMissingTopicNotifiers;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import org.picocontainer.Startable;

import java.util.List;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Factory for replication missing-topic notifiers.
 */
@ThreadSafe
public final class ReplicationMissingTopicNotifierFactory extends MissingTopicNotifierFactoryImpl
    implements Startable {

    private final ClusterPeerConnectionManagerSupplier peerConnectionManagerSupplier;
    /**
     * Null until start runs, and create dereferences it, so start must come before any create
     * call. Being volatile lets a create on another thread see the manager set by start.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Constructor.
     */
     public ReplicationMissingTopicNotifierFactory(
            final ControlRegistry controlRegistry,
            final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            final FanOutMissingTopicNotifiers fanoutNotifiers,
            final RemoteServerMissingTopicNotifiers remoteServerNotifiers,
            final ClusterPeerConnectionManagerSupplier peerConnectionManagerSupplier) {
        super(controlRegistry, controlLoadBalancerPool, fanoutNotifiers, remoteServerNotifiers);
        this.peerConnectionManagerSupplier = peerConnectionManagerSupplier;
    }

    @Override
    public void start() {
        // The manager comes from the supplier here at start rather than in the constructor.
        clusterPeerConnectionManager = peerConnectionManagerSupplier.get();
    }

    @Override
    public void stop() {
    }

    @Override
    public MissingTopicNotifier create(SessionId origin, SessionId handlingSession, InternalTopicSelector selector,
            Function<InternalTopicSelector, List<Topic>> topicResolver) {
        // The peer is chosen by the selector's path prefix and may be null when no peer handles
        // missing topics for it.
        final ClusterPeerConnection peer =
                clusterPeerConnectionManager.pickPeerConnectionWithPathScopeHandler(
                        ServerServices.PEER_HANDLE_MISSING_TOPIC,
                        selector.getPathPrefix());

        // Bailing out here skips resolving topics when no notifier of any kind could result.
        if (createWillReturnNull(origin, handlingSession, selector, peer)) {
            return null;
        }
        // Topics are resolved once and the same list is shared by both notifier builders below.
        final List<Topic> selectedTopics = topicResolver.apply(selector);
        return CompositeMissingTopicNotifier.compose(
                createLocalOrRemoteNotifier(handlingSession, selector, selectedTopics, peer),
                otherNotifiers(origin, selector, selectedTopics));
    }

    private boolean createWillReturnNull(SessionId origin, SessionId sessionId, InternalTopicSelector selector,
            ClusterPeerConnection peer) {
        // Null is returned only when the base factory's check says null and there is also no peer,
        // so an available peer alone is enough to go on building a notifier.
        return createWillReturnNull(origin, sessionId, selector) && (peer == null);
    }

    private MissingTopicNotifier createLocalOrRemoteNotifier(SessionId handlingSession,
            InternalTopicSelector selector, List<Topic> selectedTopics, ClusterPeerConnection peer) {
        // If the selector already matches topics, nothing is missing, so this part of the
        // composite stays null and only the other notifiers remain.
        if (!selectedTopics.isEmpty()) {
            return null;
        }

        // A local notifier wins over the peer; the peer is used only when the local one is null.
        final MissingTopicNotifier localNotifier = createLocalNotifier(handlingSession, selector);
        if (localNotifier != null) {
            return localNotifier;
        }

        // With no topics, no local notifier and no peer, this part is null too.
        return peer == null ? null : new ReplicationMissingTopicNotifier(peer);
    }
}
