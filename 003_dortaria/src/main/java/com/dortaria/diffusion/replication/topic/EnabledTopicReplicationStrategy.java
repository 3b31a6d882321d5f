/*
 * Decides which topics are mirrored between this server and the topic replication service, and
 * keeps each mirrored topic either publishing or following. Paths from the config become
 * selectors, and each path gets a concurrent set in topicsByInterestedPath naming the topics
 * handled under it; every add and remove event checks and updates that set first, so repeated
 * events for one name do nothing. A node that binds a path sends its topics' load messages and
 * updates through the ReplicationMultiplexerClient and answers snapshot requests, while other
 * nodes attach update listeners that apply incoming snapshots and deltas to local topics. start
 * registers the multiplexer client, the configured interests and the topic, cluster and
 * replication listeners that drive every other method; failoverFrom moves publishing here when a
 * member closes.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTreeListener;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.MessageServices;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.replication.MasterService;
import com.dortaria.diffusion.replication.ReplicationProvider;
import com.dortaria.diffusion.replication.TopicReplicationListener;
import com.dortaria.diffusion.replication.TopicReplicationService;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topic.details.TopicAddException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnabledTopicReplicationStrategy implements TopicReplicationStrategy {
    private static final Logger LOG = LoggerFactory.getLogger(EnabledTopicReplicationStrategy.class);
    /**
     * Types accepted for remote topics by supportedTopicDesctiption; local topics are filtered by
     * their data in supportedTopic instead.
     */
    private static final Set<TopicType>SUPPORTED_TOPIC_TYPES = EnumSet.of(
        TopicType.RECORD,
        TopicType.SINGLE_VALUE,
        TopicType.CUSTOM,
        TopicType.SLAVE,
        TopicType.PROTOCOL_BUFFER,
        TopicType.STATELESS);

    private final MultiplexerManager multiplexerManager;
    private final ReplicationMultiplexerClient replicationClient;
    private final TopicServices topicServices;
    private final MessageServices messageServices;
    private final TopicSourceRegistry<TopicSourceRegistry.SessionBinding> topicSourceRegistry;
    private final TopicReplicationConfig config;
    private final TopicReplicationService replicationService;
    private final MasterService masterService;

    /**
     * Topic sources whose registration succeeded, keyed by interest path.
     * ReplicationTopicSourceBinding.onSuccess fills it and releaseSource empties it; the map is
     * shared with every binding.
     */
    private final Map<String, ReplicationTopicSourceBinding> bindings = new ConcurrentHashMap<String, ReplicationTopicSourceBinding>();
    /**
     * Selectors parsed from the interest paths with "//" appended; getTopicPathForTopicName scans
     * them to map a topic name back to its path.
     */
    private final Set<TopicSelector> selectors = new HashSet<TopicSelector>();
    /**
     * Interest path to the names of topics replicated under it. A name stays in the set from when
     * it is claimed until it is removed or its add fails, which is what makes duplicate add or
     * remove events no-ops.
     */
    private final ConcurrentMap<String, Set<String>> topicsByInterestedPath = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Only stores collaborators; registration with the multiplexer, topic tree, cluster and
     * replication service happens in start.
     */
    public EnabledTopicReplicationStrategy(
        ReplicationProvider provider,
        ReplicationConfig replicationConfig,
        TopicSourceRegistry<TopicSourceRegistry.SessionBinding> topicSourceRegistry,
        TopicServices topics,
        MessageServices messages,
        MultiplexerManager multiplexerManager,
        final ReplicationMultiplexerClient replicationClient) {
        this.replicationService = provider.getTopicReplicationService();
        this.replicationClient = replicationClient;
        this.topicSourceRegistry = topicSourceRegistry;
        this.multiplexerManager = multiplexerManager;
        this.topicServices = topics;
        this.messageServices = messages;
        this.config = replicationConfig.getTopicReplication();
        this.masterService = provider.getMasterService();
    }

    @Override
    public void registerInterest(String topicPath) throws TopicInvalidException {
        // putIfAbsent makes registering a path again a no-op, so the selector and topic source are
        // created once per path. If parse below throws, the map entry stays and later calls for
        // that path skip this block.
        if (topicsByInterestedPath.putIfAbsent(topicPath, Collections.<String>newSetFromMap(new ConcurrentHashMap<String, Boolean>())) == null) {
            LOG.trace("Registering interest in path {}", topicPath);
            // The two characters appended here are stripped again in getTopicPathForTopicName.
            TopicSelector selector = TopicSelector.parse(topicPath + "//");
            selectors.add(selector);

            // The binding is both the registered source and its callback; on success it puts
            // itself into bindings, where releaseSource finds it.
            ReplicationTopicSourceBinding binding = new ReplicationTopicSourceBinding(topicPath, bindings);
            topicSourceRegistry.registerSource(binding, topicPath, binding);
        }
    }

    @Override
    public void topicAddedLocally(Topic topic) {
        final String topicName = topic.getName();
        // A null path means the topic lies under no registered interest, so it is ignored.
        final String topicPath = getTopicPathForTopicName(topicName);
        if (topicPath == null) {
            return;
        }
        final TopicDetails topicDetails = getTopicDetails(topicName);
        Set<String> replicatedTopics = topicsByInterestedPath.get(topicPath);
        // supportedTopic is tested first so an unsupported topic is never claimed; add returning
        // false means the name is already claimed, for example by a remote add, and the event is
        // ignored.
        if (supportedTopic(topic) && replicatedTopics.add(topicName)) {
            LOG.trace("Replicating local topic {}", topicName);
            // When bind succeeds this node publishes the path: it sends the load message, serves
            // snapshots and releases its topic source for the path. Otherwise the local topic is
            // fed from replicated updates.
            if (replicationService.bind(topicPath)) {
                replicationService.add(topicName, topicDetails);
                publishDataChanges(topicName, topic);
                releaseSource(topicPath);
            } else {
                replicationService.add(topicName, topicDetails);
                listenForDataChanges(topicName, topic, topicDetails);
            }
        }
    }

    @Override
    public boolean topicAddedRemotely(final String topicName, TopicDetails topicDetails) {
        String topicPath = getTopicPathForTopicName(topicName);
        if (topicPath == null) {
            return false;
        }
        Set<String> replicatedTopics = topicsByInterestedPath.get(topicPath);

        // Remote topics are filtered by type, not data. Claiming the name before the checks below
        // means a second add event for the same name returns false at once.
        if (supportedTopicDesctiption(topicDetails) && replicatedTopics.add(topicName)) {
            if (topicServices.getTopicByName(topicName) != null) {
                LOG.debug("Topic {} could not be added locally, a topic with that name exists", topicName);
                // A topic already present locally is not taken over; undoing the claim means
                // topicRemovedRemotely, which needs the name in the set, leaves that topic alone.
                replicatedTopics.remove(topicName);
                return false;
            }

            Topic mirroredTopic;

            boolean hasBinding = replicationService.hasBinding(topicPath);
            // Stateless topics, and any topic when hasBinding is true, are created at once with
            // null content; other types wait for a snapshot to supply their content.
            if (topicDetails.getType().equals(TopicType.STATELESS) || hasBinding) {
                try {
                    mirroredTopic = topicServices.addTopic(topicName, topicDetails, null);
                } catch (TopicAddException e) {
                    LOG.debug("Topic {} could not be added locally", topicName, e);
                    replicatedTopics.remove(topicName);
                    return false;
                }
            } else {
                // Creation is deferred to the listener, which builds the topic from the snapshot
                // requested next. true is returned although the topic does not exist yet, and the
                // name stays claimed so duplicate add events are ignored meanwhile.
                String path = topicPath;
                Set<String> topics = replicatedTopics;
                replicationService.setUpdateListener(topicName, new CreatingTopicUpdateListener(path, topicName, topicDetails, topics));
                replicationService.requestSnapshot(topicName);
                return true;
            }

            LOG.trace("Replicating remote topic {}", topicName);

            // With the binding this node publishes the new topic; without it (only a stateless
            // topic reaches here) incoming messages are forwarded to it.
            if (hasBinding) {
                publishDataChanges(topicName, mirroredTopic);
            } else {
                listenForDataChanges(topicName, mirroredTopic, topicDetails);
            }
            return true;
        }
        return false;
    }

    @Override
    public void topicRemovedLocally(String topicName) {
        final String topicPath = getTopicPathForTopicName(topicName);
        if (topicPath != null) {
            Collection<String> replicatedTopics = topicsByInterestedPath.get(topicPath);
            // Only a tracked topic is removed from the replication service; the multiplexer
            // unsubscribe is queued, not done inline.
            if (replicatedTopics.remove(topicName)) {
                LOG.trace("Local remove of topic {}", topicName);
                replicationService.remove(topicName);
                removeTopicFromDatagrid(topicName);
            }
        }
    }

    /**
     * Topic removed from the service and now needs to remove locally and unsubscribe from the cache
     */
    @Override
    public boolean topicRemovedRemotely(String topicName) {
        final String topicPath = getTopicPathForTopicName(topicName);

        if (topicPath != null) {
            Collection<String> replicatedTopics = topicsByInterestedPath.get(topicPath);
            // Only topics that exist here and were claimed by this strategy are removed; the &&
            // skips the set removal when the topic is absent. The update listener is dropped
            // before the topic itself is removed.
            if (topicServices.getTopicByName(topicName) != null && replicatedTopics.remove(topicName)) {
                LOG.trace("Remote remove of topic {}", topicName);
                replicationService.removeUpdateListener(topicName);

                // On failure the name is already untracked and the listener gone, so the topic
                // stays but receives no more updates.
                if (!topicServices.removeTopic(topicName)) {
                    LOG.debug("Failed to remove topic '{}' from server, will no longer be updated", topicName);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void failoverFrom(String uuid) {
        LOG.debug("Failing over from {}", uuid);

        // Paths the closed member had bound.
        Collection<String> topicPaths = replicationService.getBindings(uuid);

        if (topicPaths.size() > 0) {
            for (String topicPath : topicPaths) {

                // we have interest in this path so we take over publishing the topics under the path
                if (topicsByInterestedPath.containsKey(topicPath)) {
                    // The local topic source is released before forceBind takes the path; then
                    // each tracked topic that exists swaps its update listener for publishing.
                    releaseSource(topicPath);
                    replicationService.forceBind(topicPath);
                    Collection<String> topics = topicsByInterestedPath.get(topicPath);
                    for (String topicName : topics) {
                        Topic topic = topicServices.getTopicByName(topicName);
                        // A topic still waiting for its first snapshot keeps its creating listener,
                        // which publishes once the topic exists and the binding is held.
                        if (topic == null) {
                            continue;
                        }
                        replicationService.removeUpdateListener(topicName);
                        publishDataChanges(topicName, topic);
                    }
                } else {
                    LOG.debug("No interest in binding {}", topicPath);
                }

            }
        } else {
            LOG.debug("No bindings for server");
        }
    }

    /**
     * A topic with no data, or with publishing data, counts as supported; only non-publishing data
     * is excluded.
     */
    static boolean supportedTopic(Topic topic) {
        TopicData data = topic.getData();
        return data == null || data.isPublishing();
    }

    static boolean supportedTopicDesctiption(TopicDetails topicDetails) {
        TopicType type = topicDetails.getType();
        return SUPPORTED_TOPIC_TYPES.contains(type);
    }

    void removeTopicFromDatagrid(final String topic) {
        // The unsubscribe runs when the multiplexer handles the event; if the client has no
        // multiplexer, enqueueEvent drops it.
        replicationClient.enqueueEvent(new MultiplexerEvent() {
            @Override
            public void handleEvent(Multiplexer multiplexer, Bucket<MultiplexerClient> postProcessing) {
                multiplexer.unsubscribeClient(replicationClient, topic);
            }
        });
    }

    void releaseSource(String topicPath) {
        // Removing from the map first makes this idempotent: a second call, or a path whose
        // registration never succeeded, finds nothing.
        ReplicationTopicSourceBinding binding = bindings.remove(topicPath);
        if (binding != null) {
            topicSourceRegistry.removeSource(binding);
        }
    }

    private void publishDataChanges(final String topicName, Topic topic) {
        // Only topics with publishing data get a snapshot handler and a load message; others go
        // straight to subscription.
        if (topic.hasPublishingData()) {
            try {
                // The lock covers installing the snapshot handler and reading the load message,
                // and finally releases it even when an APIException is thrown.
                topic.lock();
                final PublishingTopicData data = topic.getPublishingData();
                replicationService.provideSnapshots(topicName,
                    new TopicDataSnapshotRequestHandler(topic, data, replicationClient));
                Message load = data.getLoadMessage();
                if (load != null) {
                    // A duplicate of the load message, not the topic's own instance, is queued for
                    // the replication client.
                    Message duplicate = messageServices.duplicateLockedMessage(load);
                    replicationClient.publishMessage(duplicate);
                } else {
                    LOG.debug("Load message not returned by topic data");
                }
            } catch (APIException e) {
                LOG.debug("Unable to publish load message", e);
            } finally {
                topic.unlock();
            }
        }

        // Queued after the load message's send event; later messages queued to the replication
        // client reach replicationService.update through queueMessage. This runs even when the
        // load message could not be sent.
        replicationClient.subscribe(topicName);
        topicServices.setReplicated(topic);
        LOG.debug("Replicating messages for {}", topicName);
    }

    private void listenForDataChanges(String topicName, Topic topic, TopicDetails topicDetails) {
        // Publishing data gets snapshots and deltas applied; a stateless topic has messages
        // republished. Any other topic gets no listener.
        if (topic.hasPublishingData()) {
            final PublishingTopicData data = topic.getPublishingData();
            replicationService.setUpdateListener(topicName, new PublishingTopicUpdateListener(data));
        } else if (topicDetails.getType() == TopicType.STATELESS) {
            final Topic mirrorTopic = topic;
            replicationService.setUpdateListener(topicName, new StatelessTopicUpdateListener(mirrorTopic));
        }
        LOG.debug("Listening for messages on {}", topicName);
    }

    private String getTopicPathForTopicName(String topicName) {
        // The first matching selector wins; if several match a name, HashSet order decides which,
        // and that order is unspecified.
        for (TopicSelector selector : selectors) {
            if (selector.matches(topicName)) {
                String selectorString = selector.toString();
                // Drops the trailing "//" added in registerInterest; when toString returns the
                // parsed text, "prices//" becomes "prices".
                return selectorString.substring(0, selectorString.length() - 2);
            }
        }
        return null;
    }

    private TopicDetails getTopicDetails(String topicName) {
        return topicServices.getTopicDetails(topicName, TopicDetails.Level.FULL);
    }

    @PostConstruct
    public void start() {
        LOG.debug("Starting Topic Replication");
        // Registered first so that events enqueued by the calls below have a multiplexer;
        // enqueueEvent drops them otherwise.
        multiplexerManager.registerClient(replicationClient);

        Set<String> selectorStrings = config.getTopicPaths();
        // A malformed configured path is logged and skipped; the remaining paths are still
        // registered.
        for (String topicPath : selectorStrings) {
            try {
                registerInterest(topicPath);
            } catch (TopicInvalidException e) {
                LOG.debug("Unable to parse selector '{}'", topicPath, e);
            }
        }

        // Local topic tree changes drive topicAddedLocally and topicRemovedLocally; reference
        // changes are ignored.
        topicServices.addListener(new TopicTreeListener() {
            @Override
            public void topicRemoved(String topicName) {
                topicRemovedLocally(topicName);
            }

            @Override
            public void topicReferenceChanged(Topic reference) {
            }

            @Override
            public void topicAdded(Topic topic) {
                topicAddedLocally(topic);
            }
        });

        masterService.addClusterMemberListener(new MasterService.ClusterMemberListener() {
            @Override
            public void onMemeberClose(String uuid) {
                failoverFrom(uuid);
            }
        });

        replicationService.addReplicationListener(new TopicReplicationListener() {
            @Override
            public void onRemove(String topic) {
                topicRemovedRemotely(topic);
            }

            @Override
            public void onAdd(String topicName, TopicDetails topicDetails) {
                // Events lacking a name or details are dropped before reaching topicAddedRemotely.
                if (topicName == null || topicDetails == null) {
                    LOG.debug("Topic name '{}' or details '{}' is null", topicName, topicDetails);
                    return;
                }
                topicAddedRemotely(topicName, topicDetails);
            }
        });
    }

    /**
     * Update listener for a remote topic that is created only when its first snapshot arrives,
     * with the snapshot bytes as content; later snapshots and deltas update its publishing data.
     */
    final class CreatingTopicUpdateListener extends BaseTopicUpdateListener {
        private final String topicPath;
        private final String topicName;
        private final TopicDetails topicDetails;
        private final Set<String> replicatedTopics;

        /**
         * Null until the topic is created; volatile so a value set in onSnapshot is seen by
         * onDelta on another thread.
         */
        private volatile PublishingTopicData data = null;

        private CreatingTopicUpdateListener(String topicPath, String topicName, TopicDetails topicDetails, Set<String> replicatedTopics) {
            this.topicPath = topicPath;
            this.topicName = topicName;
            this.topicDetails = topicDetails;
            this.replicatedTopics = replicatedTopics;
        }

        @Override
        public void onSnapshot(TopicLoadMessage message) throws APIException {
            PublishingTopicData topicData = data;
            if (topicData != null) {
                topicData.updateAndPublish(message);
            } else {

                Topic mirroredTopic;
                try {
                    // The message's whole backing array becomes the initial content.
                    final Content content = new ContentImpl(message.asByteBuffer().array());
                    mirroredTopic = topicServices.addTopic(topicName, topicDetails, content);
                    LOG.trace("Replicating remote topic {}", topicName);
                    data = mirroredTopic.getPublishingData();
                } catch (APIException e) {
                    // Undoing the claim lets a later remote add of this name try again.
                    LOG.debug("Failed to replicate remote topic {}", topicName, e);
                    replicatedTopics.remove(topicName);
                    // Stop listening for updates to the topic that could not be created
                    replicationService.removeUpdateListener(topicName);
                    return;
                } catch (TopicAddException e) {
                    LOG.debug("Failed to replicate remote topic {}", topicName, e);
                    replicatedTopics.remove(topicName);
                    // Stop listening for updates to the topic that could not be created
                    replicationService.removeUpdateListener(topicName);
                    return;
                }

                // If the path became bound here while waiting (failoverFrom skips topics not yet
                // created), publishing takes over from this listener now.
                if (replicationService.hasBinding(topicPath)) {
                    replicationService.removeUpdateListener(topicName);
                    publishDataChanges(topicName, mirroredTopic);
                }
            }
        }

        @Override
        public void onDelta(DeltaMessage message) throws APIException {
            PublishingTopicData topicData = data;
            // Deltas arriving before the first snapshot are dropped, as there is no data to apply
            // them to yet.
            if (topicData != null) {
                topicData.updateAndPublish(message);
            } else {
                // Delta received before snapshot
                LOG.trace("Delta message received before ITL");
            }
        }
    }
}
