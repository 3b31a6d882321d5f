/*
 * Replicates topics across a Hazelcast cluster: a shared map of topic details announces each
 * topic, a Hazelcast topic per name carries its updates, and a second one per name carries
 * snapshot requests. add marks a topic local and then puts its details in the shared map. The
 * entry listener on every member sees the new entry, and members that did not add it record a
 * remote proxy and tell their replication listeners. update publishes on whichever proxy this
 * member holds, and setUpdateListener subscribes to the same channel name. A separate map and
 * multimap record which member owns each topic path, looked up by path and by member UUID.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.hazelcast.core.MultiMap;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.replication.SnapshotRequestHandler;
import com.dortaria.diffusion.replication.TopicReplicationListener;
import com.dortaria.diffusion.replication.TopicReplicationService;
import com.dortaria.diffusion.replication.TopicUpdateListener;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Hazelcast implementation of a TopicReplicationService.
 *
 *
 */
class HzTopicReplicationService implements TopicReplicationService {

    /** Suffix for the snapshot request (SRL) trigger topic name. */
    private static final String SRL_SUFFIX = ".srl";

    /** Prefix for the Hazelcast update and SRL topic names. */
    private static final String TOPIC_PREFIX = "diffusion.hz.topic.";
    /**
     * Names of the shared binding structures: the multimap from member UUID to topic paths, and
     * the map from topic path to its one owning member UUID.
     */
    private static final String S2T_BINDINGS_KEY = "diffusion.hz.s2t";
    private static final String T2S_BINDINGS_KEY = "diffusion.hz.t2s";

    /** Name of the map of cluster wide topics. */
    private static final String CLUSTER_TOPICS_KEY = "diffusion.hz.topics";

    private static final Logger LOG = LoggerFactory.getLogger(HzTopicReplicationService.class);

    private final HazelcastInstance hz;
    /**
     * This member's cluster UUID, the value written into the binding structures to mark ownership.
     */
    private final String localUuid;
    private final IMap<String, TopicDetails> clusterTopics;

    /**
     * HZ topics for local topics, indexed by topic id. These are lightweight
     * local proxy's and need to be created on each server.
     */
    private final Map<String, ITopic<HzMessage>> localHzTopics = new ConcurrentHashMap<>();

    /**
     * HZ topics for topics that exist on other servers.
     */
    private final Map<String, ITopic<HzMessage>> remoteHzTopics = new ConcurrentHashMap<>();

    /**
     * Keep tabs on local topic Ids for which there is an SRL trigger defined.
     */
    private final Map<String, ITopic<Boolean>> localSrlHzTopics = new ConcurrentHashMap<>();

    private final COWListListenerSupport<TopicReplicationListener> topiclisteners = new COWListListenerSupport<>();

    /**
     * Topic name to the Hazelcast listener registration ID, kept so that a later setUpdateListener
     * or removeUpdateListener can deregister it.
     */
    private final Map<String, String> updateListeners = new ConcurrentHashMap<>();

    /**
     * Each topic path maps to the UUID of the member that owns it; bind uses putIfAbsent on it, so
     * the first member to claim a path wins.
     */
    private final IMap<String, String> topicToServerPathBindings;

    /**
     * Inverse of the path-to-owner map, so getBindings can list every path held by a member.
     */
    private final MultiMap<String, String> serverToTopicPathBindings;

    HzTopicReplicationService(HazelcastInstance hz) {
        this.hz = hz;
        // Server topic IDs.
        clusterTopics = hz.getMap(CLUSTER_TOPICS_KEY);
        // Registered with values included so that entryAdded can pass the TopicDetails through
        // event.getValue().
        this.clusterTopics.addEntryListener(new TopicMapListener(), true);

        this.topicToServerPathBindings = hz.getMap(T2S_BINDINGS_KEY);
        this.serverToTopicPathBindings = hz.getMultiMap(S2T_BINDINGS_KEY);
        localUuid = hz.getCluster().getLocalMember().getUuid();
    }

    /** {@inheritDoc} */
    @Override
    public void update(String topicName, byte messageType, List<String> userHeaders, ByteBuffer messagePayload,
        int priority) {

        // Topics added on this member publish through their local proxy, and topics learned from
        // the shared map publish through the remote proxy. Both resolve to the same Hazelcast
        // topic name. An update for a name in neither map is dropped with a debug log.
        ITopic<HzMessage> localTopic = localHzTopics.get(topicName);

        if (localTopic == null) {
            /*
             * Likely a topic from another server; otherwise, what on earth
             * is going on?
             */
            ITopic<HzMessage> remoteTopic = remoteHzTopics.get(topicName);
            if (remoteTopic != null) {
                remoteTopic.publish(new HzMessage(messageType, userHeaders, messagePayload, priority));
            } else {
                LOG.debug("An update has been received for {} which has not been created", topicName);
            }
        } else {
            // Update from this server.
            localTopic.publish(new HzMessage(messageType, userHeaders, messagePayload, priority));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void add(String topicName, TopicDetails topicDetails) {

        if (topicDetails == null) {
            throw new IllegalArgumentException("Null TopicDetails is not valid");
        }

        // A repeated add is ignored, and the shared map keeps the details from the first call.
        if (localHzTopics.containsKey(topicName)) {
            return;
        }
        final ITopic<HzMessage> topicUpdates = hz.getTopic(getUpdateTopicName(topicName));
        // The topic is marked local before its details reach the shared map, so when this member's
        // entryAdded sees the key it already counts as local and no remote proxy or onAdd follows.
        localHzTopics.put(topicName, topicUpdates);
        clusterTopics.put(topicName, topicDetails);
    }

    @Override
    public void provideSnapshots(String topicName, final SnapshotRequestHandler reqHandler) {
        if (reqHandler != null) {
            ITopic<Boolean> snapshotRequestTrigger = hz.getTopic(getSnapshotTriggerTopicName(topicName));
            snapshotRequestTrigger.addMessageListener(new MessageListener<Boolean>() {
                public void onMessage(Message<Boolean> message) {
                    reqHandler.triggerSnapshot(topicName);
                }
            });
            // Kept so that remove can destroy the trigger topic along with the update topic.
            localSrlHzTopics.put(topicName, snapshotRequestTrigger);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void remove(final String topic) {

        // Only topics added on this member are torn down. Because the local entry is dropped
        // first, this member's entryRemoved no longer sees the topic as local and also reports
        // onRemove to its listeners.
        ITopic<HzMessage> t = localHzTopics.remove(topic);
        if (t != null) {
            t.destroy();
            ITopic<Boolean> srlT = localSrlHzTopics.remove(topic);
            if (srlT != null) {
                srlT.destroy();
            }
            clusterTopics.remove(topic);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addReplicationListener(final TopicReplicationListener troll) {
        // After registering, the new listener alone is replayed every topic already in the shared
        // map that was not added here. Other listeners are not told again.
        topiclisteners.add(troll);

        for (final String topicName : this.clusterTopics.keySet()) {
            if (!this.localHzTopics.containsKey(topicName)) {
                // then it must be replicated in
                final TopicDetails topicDetails = this.clusterTopics.get(topicName);
                // The entry can disappear between reading keySet and calling get, in which case
                // get returns null and the topic is skipped.
                if (topicDetails != null) { // evicted possibly
                    troll.onAdd(topicName, topicDetails);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeReplicationListener(final TopicReplicationListener troll) {
        topiclisteners.remove(troll);
    }

    /** {@inheritDoc} */
    @Override
    public void setUpdateListener(final String topicName, final TopicUpdateListener tul) {
        ITopic<HzMessage> topic = hz.getTopic(getUpdateTopicName(topicName));
        // The channel name depends only on topicName, so this works the same for topics added here
        // and topics replicated in.
        String regId = topic.addMessageListener(new MessageListener<HzMessage>() {

            @Override
            public void onMessage(Message<HzMessage> message) {
                HzMessage messageObject = message.getMessageObject();
                tul.onUpdate(topicName, messageObject.getMessageType(), messageObject.getUserHeaders(),
                    messageObject.getData(), messageObject.getPriority());
            }
        });
        // The new listener is registered before any previous one for this topic is removed, so
        // updates keep arriving during the swap.
        String removedListener = updateListeners.put(topicName, regId);
        // Remove any left over listener.
        if (removedListener != null) {
            topic.removeMessageListener(removedListener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeUpdateListener(final String topicName) {
        String regId = updateListeners.remove(topicName);
        ITopic<HzMessage> topic = hz.getTopic(getUpdateTopicName(topicName));
        topic.removeMessageListener(regId);
    }

    /** {@inheritDoc} */
    @Override
    public void requestSnapshot(String topicName) {
        // The Boolean value is ignored by receivers. Every member that called provideSnapshots for
        // this topic calls triggerSnapshot on its handler.
        ITopic<Boolean> srlTpic = hz.getTopic(getSnapshotTriggerTopicName(topicName));
        srlTpic.publish(Boolean.TRUE);
    }

    /** {@inheritDoc} */
    @Override
    public TopicDetails getTopicDetails(final String topicName) {
        return clusterTopics.get(topicName);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasBinding(String topicPath) {
        // True only when the stored owner of the path is this member's UUID.
        return localUuid.equals(topicToServerPathBindings.get(topicPath));
    }

    /** {@inheritDoc} */
    @Override
    public boolean bind(String topicPath) {
        // putIfAbsent is atomic, so only one member gets the path. Example: A binds "x" and gets
        // null back, so A owns "x" and true is returned. B then binds "x", gets A's UUID, and
        // returns false. If A calls again, it gets its own UUID and returns true without a second
        // multimap entry.
        String uuidOfOwner = topicToServerPathBindings.putIfAbsent(topicPath, localUuid);
        if (uuidOfOwner == null) {
            // Got the binding
            serverToTopicPathBindings.put(localUuid, topicPath);
            return true;
        } else {
            return uuidOfOwner.equals(localUuid);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void forceBind(String topicPath) {
        // The owner is overwritten unconditionally. Example: A owns "x" and B calls
        // forceBind("x"). The map now holds x→B, and the multimap gains B→x and loses A→x. If B
        // already owned "x", nothing else changes.
        String uuidOfOwner = topicToServerPathBindings.put(topicPath, localUuid);
        if (!localUuid.equals(uuidOfOwner)) {
            serverToTopicPathBindings.put(localUuid, topicPath);
            // If there was already an owner...
            if (uuidOfOwner != null) {
                // ... remove the previous owner's binding
                serverToTopicPathBindings.remove(uuidOfOwner, topicPath);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Collection<String> getBindings(String uuid) {
        return serverToTopicPathBindings.get(uuid);
    }

    /**
     * Name shared by all members so their proxies meet, e.g. "a/b" becomes
     * "diffusion.hz.topic.a/b".
     */
    private String getUpdateTopicName(final String topicName) {
        return TOPIC_PREFIX + topicName;
    }

    /**
     * For "a/b" this gives "diffusion.hz.topic.a/b.srl", distinct from the update channel.
     */
    private String getSnapshotTriggerTopicName(final String topicName) {
        return TOPIC_PREFIX + topicName + SRL_SUFFIX;
    }

    /**
     * Listens to the underlying map for new topic notifications.
     *
     *
     */
    private final class TopicMapListener implements EntryListener<String, TopicDetails> {

        /** {@inheritDoc} */
        @Override
        public void entryUpdated(EntryEvent<String, TopicDetails> event) {
        }

        /** {@inheritDoc} */
        @Override
        public void entryRemoved(EntryEvent<String, TopicDetails> event) {

            final String topicName = event.getKey();

            if (LOG.isDebugEnabled()) {
                LOG.debug("entryRemoved({})", topicName);
            }

            // Topics still added here are not reported as removed.
            if (!localHzTopics.containsKey(topicName)) {
                // The remote proxy is dropped so later updates for this name are logged and
                // discarded, and every replication listener is told of the removal.
                remoteHzTopics.remove(topicName);
                final ListenerSupport.Informer<TopicReplicationListener> informer =
                    new ListenerSupport.Informer<TopicReplicationListener>() {
                        @Override
                        public void inform(final TopicReplicationListener listener) {
                            listener.onRemove(topicName);
                        }
                    };
                topiclisteners.apply(informer);
            } else {
                localHzTopics.get(topicName);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void entryEvicted(EntryEvent<String, TopicDetails> event) {
        }

        /** {@inheritDoc} */
        @Override
        public void entryAdded(EntryEvent<String, TopicDetails> event) {
            // Remote topic to start listening to.
            final String topicName = event.getKey();

            if (LOG.isDebugEnabled()) {
                LOG.debug("entryAdded({})", topicName);
            }

            // Do not register a locally added topic details.
            if (!localHzTopics.containsKey(topicName)) {
                // The remote proxy lets update republish changes made on this member for a topic
                // owned elsewhere.
                ITopic<HzMessage> topic = hz.getTopic(getUpdateTopicName(topicName));
                remoteHzTopics.put(topicName, topic);

                final TopicDetails topicDetails = event.getValue();

                // inform our listeners
                final ListenerSupport.Informer<TopicReplicationListener> informer =
                    new ListenerSupport.Informer<TopicReplicationListener>() {
                        @Override
                        public void inform(final TopicReplicationListener listener) {
                            // NB topicName & topicDetails are final
                            listener.onAdd(topicName, topicDetails);
                        }
                    };
                // Each replication listener registered at this moment receives onAdd with the
                // details carried by the event.
                topiclisteners.apply(informer);
            }
        }
    }
}
