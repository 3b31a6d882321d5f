/*
 * Keeps the per-multiplexer subscription state used from the multiplexer thread without
 * synchronisation: topics by identity, session-path subscriptions keyed by the topic identity of
 * the session path, an index from selection path prefixes to subscriber bits, replication streams
 * keyed by client identity, remembered partition gains and remote removal vetoes. When a topic is
 * added, topic notification listeners are told first. Clients whose selection prefixes match are
 * then subscribed directly, or routed through branch-mapping evaluation when the path maps to a
 * target. Publishing sends to direct subscribers and to the subscribers of session paths linked to
 * the topic; for topics marked as origin, it also sends to every replication stream.
 * Unregistration has two steps: unregister empties the client slot and marks the identity, and
 * flushUnregistrations later clears the identity's subscriptions and releases it.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicSelectionsFields;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerSourceTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopicMap;
import com.dortaria.diffusion.multiplexer.server.subscription.SessionPath;
import com.dortaria.diffusion.multiplexer.server.subscription.SessionPathSubscriptions;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSourceImpl;
import com.dortaria.diffusion.multiplexer.server.subscription.UnsubscriptionCallback;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.collections.PathFilter;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selections.TopicPathSelectionCache;
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link ServerMultiplexerState}: the topics, subscriptions,
 * topic notification selections and replication streams of the sessions
 * handled by one server multiplexer.
 * <p>
 * Unregistered sessions are collected and their subscriptions removed in one
 * pass by {@link #flushUnregistrations()}; their identities are not reused
 * until then.
 */
@NotThreadSafe
@MultiplexerOnly
final class ServerMultiplexerStateImpl
    extends MultiplexerStateImpl
    implements ServerMultiplexerState {

    private static final Logger LOG = I18nLogger.getLogger(ServerMultiplexerStateImpl.class);

    /**
     * Built once and passed to every authorisation check made by canReadTopic.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final Authorisation theAuthorisation;
    private final SubscriptionFilters theSubscriptionFilters;
    private final BranchMappingQuery theBranchMappingQuery;
    private final TopicTree theTopicTree;
    private final MultiplexerDiagnostics theDiagnosticReporter;

    /**
     * The four one-way service factories are obtained once here. The subscription and
     * unsubscription factories are given SingletonMessageCache::new; the two notification-event
     * factories use the overload with no cache.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo>
        theNotifySubscriptionReferenceFactory;
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification>
        theNotifyUnsubscriptionReferenceFactory;
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent>
        theTopicNotificationEventReferenceFactory;
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent>
        theTopicDescendantEventReferenceFactory;

    /**
     * Topics of this multiplexer, looked up by topic identity. A lookup also compares the Topic
     * object in several places, so that a stale handle is not acted on.
     */
    private final MultiplexerTopicMap theTopics = new MultiplexerTopicMap();
    /**
     * Session paths with subscribers, keyed by the identity of the topic at
     * the session path.
     */
    private final IntObjectMap<SessionPath> theSessionPaths = HPPCFactory.createIntObjectMap();
    /**
     * Topic notification selections per subscriber and conversation. unregister removes a
     * subscriber from them at once rather than waiting for the flush.
     */
    private final MultiplexerTopicNotificationSelections theTopicNotificationSelections =
        new MultiplexerTopicNotificationSelections();
    /**
     * Keyed by the identity of the client that added the stream, so unregistering that client
     * drops its stream and a second stream from the same client replaces the first.
     */
    private final IntObjectMap<MultiplexerReplicationStream> theReplicationStreams =
        HPPCFactory.createIntObjectMap();
    /**
     * The gain of each partition that this server has told its peers of, by partition: a peer connected later is
     * told of them too, or it would take no topics of those partitions from this server.
     */
    private final IntObjectMap<PartitionEvent> thePartitionEvents = HPPCFactory.createIntObjectMap();
    /**
     * Remote sessions' removal vetoes per topic. Topic removal and session flush both clear
     * entries from it.
     */
    private final RemoteTopicRemovalVetoCache theRemovalVetoes = new RemoteTopicRemovalVetoCache();
    /**
     * One intern set for all subscribers' selections, handed out by getInternedTopicSelections.
     */
    private final InternSet<TopicSelections> theInternedTopicSelections = new WeakInternSet<>();
    /**
     * The subscribers whose selections have each path prefix.
     */
    private final Map<String, BitSet> theSelectionIndex = new HashMap<>();
    /**
     * One instance per state object, returned by getZlibMessageFormat.
     */
    private final TopicMessageFormat theZlibMessageFormat = new ZlibTopicMessageFormat();
    /**
     * One cache shared by every selection check here. Each use begins with reset, and some calls
     * pass NO_CACHE instead.
     */
    private final SelectionCache theSelectionCache = new TopicPathSelectionCache();

    /**
     * Identities unregistered but not yet flushed. Their subscription bits may still be set, so
     * unsubscriber and the consistency check treat them as known.
     */
    private final BitSet theUnflushedUnregistrations = new BitSet();
    /**
     * Scratch set handed to removeSubscribers and cleared after every use, so each call starts
     * from an empty set.
     */
    private final BitSet theTemporaryBitSet = new BitSet();
    /**
     * Counts live clients. It falls at unregister, before the identity is released by the flush.
     */
    private int theClientCount;
    /**
     * Set at the first failure and never cleared, so only one diagnostic report is ever written by
     * this state.
     */
    private boolean theFailureReported;

    /**
     * Counts the subscriptions of sessions that have gone: there is no
     * session left to tell.
     */
    private final UnsubscriptionCallback theClosedSessionCallback = (topic, id) -> true;

    ServerMultiplexerStateImpl(
        String multiplexerName,
        MultiplexerRecorder recorder,
        Authorisation authorisation,
        OneWayServiceLocator serviceLocator,
        SubscriptionFilters subscriptionFilters,
        BranchMappingQuery branchMappingQuery,
        TopicTree topicTree,
        MultiplexerDiagnostics diagnosticReporter) {

        super(multiplexerName, recorder);
        theAuthorisation = authorisation;
        theSubscriptionFilters = subscriptionFilters;
        theBranchMappingQuery = branchMappingQuery;
        theTopicTree = topicTree;
        theDiagnosticReporter = diagnosticReporter;
        // The service factories are built before any client registers, since the getters below
        // hand them to subscribers.
        theNotifySubscriptionReferenceFactory =
            serviceLocator.obtainOneWayService(CommonServices.NOTIFY_SUBSCRIPTION, SingletonMessageCache::new);
        theNotifyUnsubscriptionReferenceFactory =
            serviceLocator.obtainOneWayService(CommonServices.NOTIFY_UNSUBSCRIPTION, SingletonMessageCache::new);
        theTopicNotificationEventReferenceFactory =
            serviceLocator.obtainOneWayService(CommonServices.TOPIC_NOTIFICATION_EVENTS);
        theTopicDescendantEventReferenceFactory =
            serviceLocator.obtainOneWayService(CommonServices.TOPIC_DESCENDANT_EVENTS);
    }

    // ---------------------------------------------------------------------
    // Clients
    // ---------------------------------------------------------------------

    @Override
    public int register(MultiplexerClientState client) {
        // The superclass assigns the identity. The count is kept here because unregister does not
        // call the superclass at once.
        final int id = super.register(client);
        theClientCount++;
        return id;
    }

    @Override
    public void unregister(int identity) {
        // The client goes at once; its subscriptions and its identity are released by the next
        // flushUnregistrations.
        clients().set(identity, null);
        // The live count drops now, even though the identity stays reserved until the flush.
        theClientCount--;
        // Marking the identity keeps it from being released, so a new client cannot be given an
        // identity whose bits are still set on topics and session paths.
        theUnflushedUnregistrations.set(identity);
        // Notification selections and the replication stream are dropped now, so no notification
        // or replica traffic reaches the departed client before the flush.
        theTopicNotificationSelections.removeSubscriber(identity);
        theReplicationStreams.remove(identity);
        // Clearing the identity from every prefix stops selectingCandidates from returning it.
        for (BitSet subscribers : theSelectionIndex.values()) {
            subscribers.clear(identity);
        }
        // Prefixes left with no subscribers are removed, so selectingCandidates does not scan dead
        // entries.
        theSelectionIndex.values().removeIf(BitSet::isEmpty);
    }

    /**
     * Remove the subscriptions of the clients unregistered since the last
     * flush and release their identities.
     */
    void flushUnregistrations() {
        // Nothing is unregistered, so the whole pass is skipped.
        if (theUnflushedUnregistrations.isEmpty()) {
            return;
        }
        // This is the field itself, not a copy: clearing it at the end empties
        // theUnflushedUnregistrations.
        final BitSet gone = theUnflushedUnregistrations;
        // Every bit of a departed identity is removed from every topic, using the callback that
        // tells no one.
        theTopics.removeSubscribers(gone, theTemporaryBitSet, theClosedSessionCallback);
        theTemporaryBitSet.clear();
        // Entries for which removeSubscribers returns true are dropped from the session path map.
        theSessionPaths.removeAll((id, sessionPath) ->
            sessionPath.removeSubscribers(gone, theTemporaryBitSet, theClosedSessionCallback));
        theTemporaryBitSet.clear();
        // Vetoes held by the departed sessions no longer block topic removal.
        theRemovalVetoes.sessionsClosed(gone);
        // Identities are released only after their subscription bits are gone, so a reused
        // identity starts with no stale subscriptions.
        for (int i = gone.nextSetBit(0); i >= 0; i = gone.nextSetBit(i + 1)) {
            super.unregister(i);
        }
        // Clears the pending set, so hasUnflushedUnregistrations returns false until the next
        // unregister.
        gone.clear();
    }

    boolean hasUnflushedUnregistrations() {
        return !theUnflushedUnregistrations.isEmpty();
    }

    int getClientCount() {
        return theClientCount;
    }

    /**
     * Log a failure of the multiplexer and report its state.
     *
     * @param e the failure
     */
    void handleMultiplexerFailure(Exception e) {
        // Every failure is logged, although only the first writes a report.
        LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
        // The state is written out once, at the first failure, so that a failure repeated on
        // every event does not fill the log directory.
        if (!theFailureReported) {
            theFailureReported = true;
            theDiagnosticReporter.createReport(this, false);
        }
    }

    void accumulateTopicMetrics() {
        theTopics.accumulateTopicMetrics();
    }

    private SubscriberMultiplexerState subscriber(int id) {
        // Negative identities, empty slots and clients that are not subscribers all give null, so
        // callers only need a null check.
        final MultiplexerClientState client = id < 0 ? null : clients().get(id);
        return client instanceof SubscriberMultiplexerState ? (SubscriberMultiplexerState) client : null;
    }

    // ---------------------------------------------------------------------
    // Topics
    // ---------------------------------------------------------------------

    @Override
    public void addTopic(
        Topic topic,
        TopicMetrics topicMetrics,
        List<String> topicPath,
        Replicate replicate) {

        // With no factory the topic starts with no load messages.
        addTopic(topic, topicMetrics, topicPath, replicate, null);
    }

    @Override
    public void addTopic(
        Topic topic,
        TopicMetrics topicMetrics,
        List<String> topicPath,
        Replicate replicate,
        LoadMessageFactory initialValueFactory) {

        // The capacity hint is one more than the peak identity, for example 8 when the highest
        // identity is 7.
        final MultiplexerSourceTopic mt = theTopics.add(topic, topicMetrics, getPeakClientId() + 1);
        // Load messages are set before origin handling, so sendTopicAddedToReplicas can send the
        // initial value and subscribers made by onTopicAdded receive it.
        if (initialValueFactory != null) {
            mt.setLoadMessages(initialValueFactory.apply(mt));
        }
        // ORIGIN and RECOVERING both mark the topic so that later updates go to replicas, but only
        // ORIGIN announces the add to the current replication streams now.
        if (replicate == Replicate.ORIGIN || replicate == Replicate.RECOVERING) {
            mt.setOrigin(true);
            if (replicate == Replicate.ORIGIN) {
                sendTopicAddedToReplicas(mt);
            }
        }
        // Notification and subscription come last, after the value and origin flag are in place.
        onTopicAdded(mt, topicPath);
    }

    @Override
    public void addReferenceTopic(
        Topic topic,
        Topic referenceTopic,
        TopicMetrics topicMetrics,
        List<String> topicPath) {

        final MultiplexerTopic mt;
        // A topic that references itself is stored as an ordinary topic.
        if (referenceTopic == topic) {
            // A reference with no value topic holds its own values.
            mt = theTopics.add(topic, topicMetrics, getPeakClientId() + 1);
        }
        else if (theTopics.getTopic(referenceTopic.getTopicId()) == null) {
            // Published after its source has left the multiplexer: its own removal follows
            return;
        }
        else {
            // Added as a reference to the source topic already present.
            mt = theTopics.addReference(topic, referenceTopic, topicMetrics, getPeakClientId() + 1);
        }
        onTopicAdded(mt, topicPath);
    }

    @Override
    public void addDerivedTopic(
        Topic topic,
        TopicRemovalMonitor removalMonitor,
        TopicMetrics topicMetrics,
        List<String> topicPath,
        LoadMessageFactory initialValueFactory) {

        // A derived topic carries its removal monitor and may also get initial load messages.
        final MultiplexerSourceTopic mt =
            theTopics.addDerived(topic, removalMonitor, topicMetrics, getPeakClientId() + 1);
        if (initialValueFactory != null) {
            mt.setLoadMessages(initialValueFactory.apply(mt));
        }
        onTopicAdded(mt, topicPath);
    }

    /**
     * Notify the topic notification listeners of a new topic, subscribe the
     * clients that select it and evaluate the session paths mapped to it.
     */
    private void onTopicAdded(MultiplexerTopic mt, List<String> sessionPaths) {
        final Topic topic = mt.getTopic();
        final String path = topic.getPath();

        notifyTopicNotificationListeners(topic, TopicNotifications.TopicNotificationListener.NotificationType.ADDED);

        // Only clients whose selection prefixes match the path are checked. Others cannot select
        // it and are skipped.
        final BitSet candidates = selectingCandidates(path);
        for (int i = candidates.nextSetBit(0); i >= 0; i = candidates.nextSetBit(i + 1)) {
            final SubscriberMultiplexerState client = subscriber(i);
            // Bits may belong to identities whose slot is already empty before the flush.
            if (client != null) {
                subscribeIfSelected(client, mt);
            }
        }

        // The list holds session paths mapped to this topic. Each is evaluated for the clients
        // whose prefixes match that session path.
        if (sessionPaths != null) {
            for (String sessionPath : sessionPaths) {
                final BitSet pathCandidates = selectingCandidates(sessionPath);
                for (int i = pathCandidates.nextSetBit(0); i >= 0; i = pathCandidates.nextSetBit(i + 1)) {
                    evaluateSessionPathSelections(i, sessionPath);
                }
            }
        }
    }

    /**
     * @return the clients with a selection whose path prefix the path starts
     * with
     */
    private BitSet selectingCandidates(String path) {
        // Scans every prefix. Example: with "a/" holding {1,3} and "a/b" holding {2}, the path
        // "a/b/c" gives {1,2,3} and "a/x" gives {1,3}.
        final BitSet result = new BitSet();
        for (Map.Entry<String, BitSet> e : theSelectionIndex.entrySet()) {
            if (path.startsWith(e.getKey())) {
                result.or(e.getValue());
            }
        }
        return result;
    }

    private void notifyTopicNotificationListeners(
        Topic topic,
        TopicNotifications.TopicNotificationListener.NotificationType type) {

        // With no selections at all, the ancestor list is not built.
        if (!theTopicNotificationSelections.hasSelections()) {
            return;
        }
        final String path = topic.getPath();
        final List<String> ancestors = ancestorsOf(path);
        theTopicNotificationSelections.walkSelections((id, cid, selections) -> {
            final SubscriberMultiplexerState client = subscriber(id);
            if (client == null) {
                return;
            }
            // A direct selection gives a notification event. Otherwise the first selecting
            // ancestor gives one descendant event, and the break stops more for the same
            // conversation.
            if (selections.selects(path, SelectionCache.NO_CACHE)) {
                client.onTopicNotificationEvent(this, cid, topic, type);
            }
            else {
                for (String ancestor : ancestors) {
                    if (selections.selects(ancestor, SelectionCache.NO_CACHE)) {
                        client.onTopicDescendantEvent(this, cid, topic, type);
                        break;
                    }
                }
            }
        });
    }

    private static List<String> ancestorsOf(String path) {
        final List<String> result = new ArrayList<>();
        // Example: "a/b/c" gives ["a", "a/b"]. A path with no slash, or one whose first slash is
        // at index 0 such as "/a/b", gives an empty list because the loop needs an index above 0.
        for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
            result.add(path.substring(0, i));
        }
        return result;
    }

    @Override
    public void removeTopic(Topic topic, List<String> topicPath) {
        // An unknown topic is ignored, so removing it twice has no effect.
        final MultiplexerTopic mt = theTopics.remove(topic);
        if (mt == null) {
            return;
        }
        final int topicId = topic.getTopicId();

        // Checked before onRemovedTopic runs with the removal unsubscriber. This records whether
        // any session paths targeted the topic.
        final boolean linked = !mt.getSessionPathSubscriptions().isEmpty();
        mt.onRemovedTopic(unsubscriber(Topics.UnsubscribeReason.REMOVAL));
        if (linked) {
            // Session paths left with no subscriptions to other targets go.
            theSessionPaths.removeAll((id, sessionPath) -> !sessionPath.hasSubscribers());
        }

        // The removed topic may itself sit at a session path, whose subscriptions are stored under
        // its identity.
        final SessionPath sessionPath = theSessionPaths.remove(topicId);
        if (sessionPath != null) {
            // The clone holds every subscriber, so all of them are removed and told with the
            // REMOVAL reason.
            final BitSet subscribers = (BitSet) sessionPath.clone();
            sessionPath.removeSubscribers(subscribers, theTemporaryBitSet, unsubscriber(Topics.UnsubscribeReason.REMOVAL));
            theTemporaryBitSet.clear();
        }

        // Vetoes for this identity are dropped, so a later topic with the same identity starts
        // with none.
        theRemovalVetoes.topicRemoved(topicId);

        // Only origin topics send a removal to replicas, matching the adds that sendTopicAdded
        // made for them.
        if (mt.isOrigin()) {
            final TopicRemoved removed = new TopicRemoved(topicId);
            final InternalTopicSpecification.TopicPriority priority = priorityOf(mt);
            forEachReplicationStream(s -> s.onTopicRemoved(this, removed, priority));
        }

        // Listeners are told after the subscription state has been cleaned up.
        notifyTopicNotificationListeners(topic, TopicNotifications.TopicNotificationListener.NotificationType.REMOVED);

        // The sessions that selected a session path mapped to the removed topic may now map to
        // another target.
        if (topicPath != null) {
            // A session path may still map to another target after this removal, so each one is
            // evaluated again for the clients whose prefixes match it.
            for (String mappedSessionPath : topicPath) {
                final BitSet candidates = selectingCandidates(mappedSessionPath);
                for (int i = candidates.nextSetBit(0); i >= 0; i = candidates.nextSetBit(i + 1)) {
                    evaluateSessionPathSelections(i, mappedSessionPath);
                }
            }
        }
    }

    /**
     * @return a callback that tells each live subscriber it has been
     * unsubscribed for the reason
     */
    private UnsubscriptionCallback unsubscriber(Topics.UnsubscribeReason reason) {
        // A live subscriber is told and the callback returns true. For an absent subscriber it
        // returns true only if that identity is waiting for the flush, and false otherwise.
        return (topic, id) -> {
            final SubscriberMultiplexerState client = subscriber(id);
            if (client != null) {
                client.onUnsubscribe(this, topic, reason);
                return true;
            }
            return theUnflushedUnregistrations.get(id);
        };
    }

    @Override
    public MultiplexerTopic getMultiplexerTopic(Topic node) {
        // Gives null when a different Topic object holds the same identity, as well as when none
        // does.
        final MultiplexerTopic mt = theTopics.getTopic(node.getTopicId());
        return mt != null && mt.getTopic() == node ? mt : null;
    }

    @Override
    public void setTopicMetrics(Topic topic, TopicMetrics topicMetrics) {
        theTopics.setTopicMetrics(topic, topicMetrics);
    }

    @Override
    public TopicTree getTopicTree() {
        return theTopicTree;
    }

    // ---------------------------------------------------------------------
    // Subscriptions
    // ---------------------------------------------------------------------

    @Override
    public void addSubscription(
        SubscriberMultiplexerState subscriber,
        IdentifiedTopicNode topic) {

        // When the path maps to a target for this client, the session-path route handles it and no
        // direct subscription is made.
        if (topic.isPotentialSessionPath() && targetFor(subscriber, topic.getPath()) != null) {
            evaluateSessionPathSelections(subscriber.getIdentity(), topic.getPath());
            return;
        }
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        // When the subscription filter's subscribe returns false, the topic is subscribed here
        // directly.
        theSelectionCache.reset();
        if (!theSubscriptionFilters.getSubscriptionFilter().subscribe(this, subscriber, mt, theSelectionCache)) {
            subscribe(subscriber, mt);
        }
    }

    /**
     * Subscribe a client to a topic if its selections select it and the
     * subscription filters allow it.
     */
    private void subscribeIfSelected(SubscriberMultiplexerState client, MultiplexerTopic mt) {
        final String path = mt.getPath();
        if (mt.getTopic().isPotentialSessionPath() && targetFor(client, path) != null) {
            evaluateSessionPathSelections(client.getIdentity(), path);
            return;
        }
        theSelectionCache.reset();
        // Uses the selected-subscription filter, where addSubscription uses the plain subscription
        // filter.
        if (!theSubscriptionFilters.getSelectedSubscriptionFilter().subscribe(this, client, mt, theSelectionCache)) {
            subscribe(client, mt);
        }
    }

    private void subscribe(SubscriberMultiplexerState client, MultiplexerTopic mt) {
        final int id = client.getIdentity();
        // Called before the bit is set, mirroring onAfterDirectUnsubscription, which runs after
        // the bit is cleared.
        theTopics.onBeforeDirectSubscription(mt);
        mt.addSubscription(id);
        mt.incrementSubscriptionStatistics(id);
        // The client is told last, with the topic's specification and current load messages.
        client.onSubscribe(this, mt, mt.getTopicSpecification(), mt.getLoadMessages());
    }

    private void unsubscribe(SubscriberMultiplexerState client, MultiplexerTopic mt, Topics.UnsubscribeReason reason) {
        final int id = client.getIdentity();
        // Does nothing when the bit was not set, so statistics are not decremented twice and no
        // second notification is sent.
        if (mt.clearSubscriptionIfSet(id)) {
            theTopics.onAfterDirectUnsubscription(mt);
            mt.decrementSubscriptionStatistics(id);
            client.onUnsubscribe(this, mt, reason);
        }
    }

    private Topic targetFor(SubscriberMultiplexerState client, String sessionPath) {
        return theBranchMappingQuery.targetFor(sessionPath, client.getInternalClient());
    }

    @Override
    public void evaluateSessionPathSelections(int clientId, String topicPath) {
        // A departed or non-subscriber client is skipped.
        final SubscriberMultiplexerState client = subscriber(clientId);
        if (client == null) {
            return;
        }
        // The node of the session path: a topic, or a node that only gives the path its topic ID
        final TopicNode pathNode = theTopicTree.findDescendant(topicPath);
        // Only nodes that carry a topic identity can key a session path.
        if (!(pathNode instanceof IdentifiedTopicNode)) {
            return;
        }
        final Topic target = targetFor(client, topicPath);
        // A target outside this multiplexer counts as no target.
        final MultiplexerTopic targetTopic = target == null ? null : theTopics.getTopic(target.getTopicId());
        final int pathTopicId = ((IdentifiedTopicNode) pathNode).getTopicId();

        theSelectionCache.reset();
        // The permission check is made on the session path, not on the target's path. The
        // conditions short-circuit in order, so the filter and authorisation are consulted only
        // when a target exists and is selected.
        final boolean selected =
            targetTopic != null &&
            client.getScopedTopicSelections().selects(topicPath, theSelectionCache) &&
            !theSubscriptionFilters.getTopicTypeFilter().subscribe(this, client, targetTopic, SelectionCache.NO_CACHE) &&
            canReadTopic(client.getInternalClient(), topicPath);

        SessionPath sessionPath = theSessionPaths.get(pathTopicId);
        if (sessionPath != null && sessionPath.hasSubscriber(clientId)) {
            // Already subscribed to the same target, so nothing changes and the client is not told
            // again.
            if (selected && sessionPath.hasSubscription(clientId, targetTopic)) {
                return;
            }
            // Any other case clears the old subscription. Example: the mapping moves from target A
            // to B, so A's statistics fall, the client is told with BRANCH_MAPPINGS, and the code
            // below subscribes it to B.
            final SessionPathSubscriptions old = sessionPath.clearSubscription(clientId);
            if (old != null) {
                old.getTarget().decrementSubscriptionStatistics(clientId);
                client.onUnsubscribe(this, old, Topics.UnsubscribeReason.BRANCH_MAPPINGS);
            }
            // An emptied session path is dropped. Setting the variable to null makes the code
            // below create a fresh one if the client is still selected.
            if (!sessionPath.hasSubscribers()) {
                theSessionPaths.remove(pathTopicId);
                sessionPath = null;
            }
        }

        if (selected) {
            if (sessionPath == null) {
                // Created on first use. getPeakClientId is passed when the path is created and
                // when a subscription is added.
                sessionPath = new SessionPath(pathTopicId, topicPath, getPeakClientId());
                theSessionPaths.put(pathTopicId, sessionPath);
            }
            final SessionPathSubscriptions subscriptions =
                sessionPath.addSubscription(clientId, targetTopic, getPeakClientId());
            // Statistics are counted on the real target, not on the session path.
            targetTopic.incrementSubscriptionStatistics(clientId);
            client.onSubscribe(this, subscriptions, subscriptions.getTopicSpecification(), subscriptions.getLoadMessages());
        }
    }

    @Override
    public void removeSubscription(
        SubscriberMultiplexerState subscriber,
        IdentifiedTopicNode topic,
        Topics.UnsubscribeReason reason) {

        // Both a direct subscription and a session-path subscription under this topic identity are
        // removed, with the client told of each.
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt != null) {
            unsubscribe(subscriber, mt, reason);
        }
        final SessionPath sessionPath = theSessionPaths.get(topic.getTopicId());
        if (sessionPath != null) {
            final int id = subscriber.getIdentity();
            final SessionPathSubscriptions old = sessionPath.clearSubscription(id);
            if (old != null) {
                old.getTarget().decrementSubscriptionStatistics(id);
                subscriber.onUnsubscribe(this, old, reason);
            }
            if (!sessionPath.hasSubscribers()) {
                theSessionPaths.remove(topic.getTopicId());
            }
        }
    }

    @Override
    public boolean unsubscribe(
        SubscriberMultiplexerState subscriber,
        MessageMultiplexerTopic topicId) {

        final int id = subscriber.getIdentity();
        // Unlike removeSubscription, this path tells the client nothing, and it returns whether
        // the handle was current.
        if (topicId instanceof SessionPathSubscriptions) {
            final SessionPath sessionPath = ((SessionPathSubscriptions) topicId).getSessionPath();
            // A handle to a session path that has been replaced or removed is stale and gives
            // false.
            if (theSessionPaths.get(sessionPath.getTopicId()) != sessionPath) {
                return false;
            }
            final SessionPathSubscriptions old = sessionPath.clearSubscription(id);
            if (old != null) {
                old.getTarget().decrementSubscriptionStatistics(id);
            }
            if (!sessionPath.hasSubscribers()) {
                theSessionPaths.remove(sessionPath.getTopicId());
            }
            return true;
        }
        final MultiplexerTopic mt = theTopics.getTopic(topicId.getTopicId());
        // A handle to a removed or replaced topic gives false. When the bit was already clear, the
        // result is still true.
        if (mt == null || mt != topicId) {
            return false;
        }
        if (mt.clearSubscriptionIfSet(id)) {
            theTopics.onAfterDirectUnsubscription(mt);
            mt.decrementSubscriptionStatistics(id);
        }
        return true;
    }

    @Override
    public SubscriptionFilters getSubscriptionFilters() {
        return theSubscriptionFilters;
    }

    @Override
    public boolean canReadTopic(AuthenticatedPrincipal root, String path) {
        // Checks only READ_TOPIC access to the path.
        return theAuthorisation.hasPathAccess(root, READ_TOPIC_PERMISSIONS, path);
    }

    @Override
    public void reevaluateSubscriptions(
        SubscriberMultiplexerState subscriber,
        AuthenticatedPrincipal fromAuthenticatedPrincipal) {

        // Every path is checked, but only for this one subscriber.
        final BitSet one = new BitSet();
        one.set(subscriber.getIdentity());
        reevaluateSubscriptions(path -> true, one);
    }

    @Override
    public void reevaluateSubscriptions(PathFilter pathFilter, BitSet subscriberIds) {
        // Matching topics are gathered before acting, so no subscription change happens while
        // forEachTopic is running.
        final List<MultiplexerTopic> topics = new ArrayList<>();
        theTopics.forEachTopic(mt -> {
            if (pathFilter.test(mt.getPath())) {
                topics.add(mt);
            }
        });
        for (MultiplexerTopic mt : topics) {
            // null subscriberIds means every identity from 0 up to the peak, inclusive.
            final int peak = getPeakClientId();
            for (int i = 0; i <= peak; i++) {
                if (subscriberIds != null && !subscriberIds.get(i)) {
                    continue;
                }
                final SubscriberMultiplexerState client = subscriber(i);
                if (client != null) {
                    reevaluate(client, mt);
                }
            }
        }
        // Session path subscriptions follow the session's current mappings and rights.
        final List<SessionPath> sessionPaths = new ArrayList<>();
        // A snapshot is taken because evaluateSessionPathSelections can remove entries from
        // theSessionPaths.
        for (ObjectCursor<SessionPath> c : theSessionPaths.values()) {
            if (pathFilter.test(c.value.getPath())) {
                sessionPaths.add(c.value);
            }
        }
        for (SessionPath sessionPath : sessionPaths) {
            // The clone is intersected with the requested identities, leaving the session path's
            // own bits untouched.
            final BitSet subscribers = (BitSet) sessionPath.clone();
            if (subscriberIds != null) {
                subscribers.and(subscriberIds);
            }
            for (int i = subscribers.nextSetBit(0); i >= 0; i = subscribers.nextSetBit(i + 1)) {
                evaluateSessionPathSelections(i, sessionPath.getPath());
            }
        }
    }

    @Override
    public void reevaluateSubscriptions(PathFilter pathFilter) {
        reevaluateSubscriptions(pathFilter, null);
    }

    private void reevaluate(SubscriberMultiplexerState client, MultiplexerTopic mt) {
        final int id = client.getIdentity();
        if (mt.hasSubscriber(id)) {
            theSelectionCache.reset();
            // A subscription is kept only when the selection still matches and the principal is
            // authorised on the topic or can read the path. A lost selection is also reported with
            // the AUTHORIZATION reason.
            final boolean keep =
                client.getScopedTopicSelections().selects(mt.getPath(), theSelectionCache) &&
                (mt.getTopic().isPrincipalAuthorised(client.getInternalClient()) ||
                 canReadTopic(client.getInternalClient(), mt.getPath()));
            if (!keep) {
                unsubscribe(client, mt, Topics.UnsubscribeReason.AUTHORIZATION);
            }
        }
        else {
            // A client that is not subscribed is treated as if the topic had just been added.
            subscribeIfSelected(client, mt);
        }
    }

    // ---------------------------------------------------------------------
    // Publishing
    // ---------------------------------------------------------------------

    @Override
    public void publishValue(Topic topic, LoadMessageFactory valueFactory) {
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        // The load messages are stored before sending. When the factory yields no latest value,
        // nothing is sent.
        final TopicLoadMessages messages = setLoadMessages(mt, valueFactory);
        final TopicMessageSource value = messages.latestValue();
        if (value != null) {
            sendToSubscribers(mt, value);
            sendToReplicas(mt, value);
        }
    }

    @Override
    public void publishValueRemoveValue(Topic topic, IBytes value) {
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        final TopicMessageSource source;
        // Source topics keep the value as their load message for later subscribers. Other topics
        // only pass the value on.
        if (mt instanceof MultiplexerSourceTopic) {
            final TopicLoadMessage message = new TopicLoadMessage(mt, value);
            ((MultiplexerSourceTopic) mt).setLoadMessages(message);
            source = message;
        }
        else {
            source = TopicMessageSourceImpl.createValueMessageSource(mt, value);
        }
        sendToSubscribers(mt, source);
        sendToReplicas(mt, source);
    }

    @Override
    public void publishValueStateless(Topic topic, IBytes value) {
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        // Never stored, so later subscribers do not load it.
        final TopicMessageSource source = TopicMessageSourceImpl.createValueMessageSource(mt, value);
        sendToSubscribers(mt, source);
        sendToReplicas(mt, source);
    }

    @Override
    public void publishDelta(
        Topic topic,
        LoadMessageFactory valueFactory,
        IBytes deltaMessage) {

        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        // Stored load messages become the full value, while subscribers and replicas both receive
        // the delta.
        setLoadMessages(mt, valueFactory);
        final TopicMessageSource delta = TopicMessageSourceImpl.createDeltaMessageSource(mt, deltaMessage);
        sendToSubscribers(mt, delta);
        sendToReplicas(mt, delta);
    }

    @Override
    public void publishValueToReferenceTopic(Topic owner, IBytes value) {
        final MultiplexerTopic mt = theTopics.getTopic(owner.getTopicId());
        if (mt == null) {
            return;
        }
        final TopicMessageSource source;
        if (mt instanceof MultiplexerSourceTopic) {
            final TopicLoadMessage message = new TopicLoadMessage(mt, value);
            ((MultiplexerSourceTopic) mt).setLoadMessages(message);
            source = message;
        }
        else {
            source = TopicMessageSourceImpl.createValueMessageSource(mt, value);
        }
        // Values published to reference topics go only to subscribers, never to replicas.
        sendToSubscribers(mt, source);
    }

    @Override
    public void publishDeltaToReferenceTopic(
        Topic owner,
        IBytes oldValue,
        IBytes delta) {

        final MultiplexerTopic mt = theTopics.getTopic(owner.getTopicId());
        if (mt == null) {
            return;
        }
        if (mt instanceof MultiplexerSourceTopic && oldValue != null) {
            // The value passed is the one the delta leads to, which new subscribers load.
            ((MultiplexerSourceTopic) mt).setLoadMessages(new TopicLoadMessage(mt, oldValue));
        }
        // Subscribers receive only the delta.
        sendToSubscribers(mt, TopicMessageSourceImpl.createDeltaMessageSource(mt, delta));
    }

    @Override
    public void publishDeltaToSubscribersValueToReplicas(
        Topic topic,
        LoadMessageFactory valueFactory,
        IBytes deltaMessage) {

        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        // Subscribers get the delta, while replicas get the full latest value, and only when there
        // is one.
        final TopicLoadMessages messages = setLoadMessages(mt, valueFactory);
        sendToSubscribers(mt, TopicMessageSourceImpl.createDeltaMessageSource(mt, deltaMessage));
        final TopicMessageSource value = messages.latestValue();
        if (value != null) {
            sendToReplicas(mt, value);
        }
    }

    @Override
    public void republishValueToReplicas(Topic topic) {
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        // Resends the stored value without changing it. A topic with NO_MESSAGES sends nothing.
        final TopicMessageSource value = latestValueOf(mt);
        if (value != null) {
            sendToReplicas(mt, value);
        }
    }

    @Override
    public void publishValueToReplicas(
        Topic topic,
        LoadMessageFactory valueFactory) {

        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt == null) {
            return;
        }
        final TopicMessageSource value = setLoadMessages(mt, valueFactory).latestValue();
        if (value != null) {
            sendToReplicas(mt, value);
        }
    }

    /**
     * Store the messages a factory makes for a topic as its load messages.
     *
     * @return the messages
     */
    private static TopicLoadMessages setLoadMessages(MultiplexerTopic mt, LoadMessageFactory valueFactory) {
        // The factory runs for every topic kind, but only source topics store its messages. They
        // are returned either way.
        final TopicLoadMessages messages = valueFactory.apply(mt);
        if (mt instanceof MultiplexerSourceTopic) {
            ((MultiplexerSourceTopic) mt).setLoadMessages(messages);
        }
        return messages;
    }

    private static TopicMessageSource latestValueOf(MultiplexerTopic mt) {
        final TopicLoadMessages messages = mt.getLoadMessages();
        // NO_MESSAGES is compared by identity and mapped to null for callers.
        return messages == TopicLoadMessages.NO_MESSAGES ? null : messages.latestValue();
    }

    /**
     * Send a message to the subscribers of a topic and to the subscribers
     * of the session paths that map to it.
     */
    private void sendToSubscribers(MultiplexerTopic mt, TopicMessageSource source) {
        // The topic's own bits are its direct subscribers.
        for (int i = mt.nextSetBit(0); i >= 0; i = mt.nextSetBit(i + 1)) {
            final SubscriberMultiplexerState client = subscriber(i);
            if (client != null) {
                client.sendTopicMessage(this, source);
            }
        }
        final IntObjectMap<SessionPathSubscriptions> linked = mt.getSessionPathSubscriptions();
        if (!linked.isEmpty()) {
            for (ObjectCursor<SessionPathSubscriptions> c : linked.values()) {
                final SessionPathSubscriptions subscriptions = c.value;
                // One duplicate is made per set of session-path subscriptions, not per client, and
                // it is sent to every subscriber of that session path.
                final TopicMessageSource adapted = source.duplicate(subscriptions);
                for (int i = subscriptions.nextSetBit(0); i >= 0; i = subscriptions.nextSetBit(i + 1)) {
                    final SubscriberMultiplexerState client = subscriber(i);
                    if (client != null) {
                        client.sendTopicMessage(this, adapted);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Replication
    // ---------------------------------------------------------------------

    private void sendToReplicas(MultiplexerTopic mt, TopicMessageSource update) {
        // Only origin topics send updates to replicas.
        if (mt.isOrigin()) {
            forEachReplicationStream(s -> s.onTopicUpdate(this, update));
        }
    }

    private void forEachReplicationStream(java.util.function.Consumer<MultiplexerReplicationStream> action) {
        if (theReplicationStreams.isEmpty()) {
            return;
        }
        // Streams are copied first, so an action cannot disturb iteration of the map.
        final List<MultiplexerReplicationStream> streams = new ArrayList<>(theReplicationStreams.size());
        for (ObjectCursor<MultiplexerReplicationStream> c : theReplicationStreams.values()) {
            streams.add(c.value);
        }
        streams.forEach(action);
    }

    private static InternalTopicSpecification.TopicPriority priorityOf(MultiplexerTopic mt) {
        return mt.getTopicSpecification().getTopicPriority();
    }

    private static TopicSpecificationInfo infoOf(MultiplexerTopic mt) {
        return new TopicSpecificationInfo(mt.getTopicId(), mt.getPath(), mt.getTopicSpecification());
    }

    private void sendTopicAddedToReplicas(MultiplexerTopic mt) {
        forEachReplicationStream(s -> sendTopicAdded(s, mt, true));
    }

    private void sendTopicAdded(MultiplexerReplicationStream stream, MultiplexerTopic mt, boolean withValue) {
        final TopicMessageSource value = withValue ? latestValueOf(mt) : null;
        // Example: retained events e1, e2 and e3 go as an add carrying e1, then updates carrying
        // e2 and e3.
        if (value != null && mt.getTopic() instanceof TimeSeriesSource) {
            // A time series' replica takes the events it retains, as the partition log does: the first with the add,
            // the others as updates
            final List<IBytes> events = ((TimeSeriesSource) mt.getTopic()).allEvents().collect(Collectors.toList());
            stream.onTopicAdded(this, new TopicAddedWithValue(infoOf(mt), events.get(0).toByteArray()), priorityOf(mt));
            events.stream().skip(1)
                .forEach(e -> stream.onTopicUpdate(this, TopicMessageSourceImpl.createValueMessageSource(mt, e)));
        }
        else if (value != null) {
            // Any other topic with a value sends its latest value or delta bytes with the add.
            stream.onTopicAdded(this, new TopicAddedWithValue(infoOf(mt), value.valueOrDelta()), priorityOf(mt));
        }
        else {
            // With no value, or when withValue is false, the add carries only the specification.
            stream.onTopicAdded(this, infoOf(mt), priorityOf(mt));
        }
    }

    @Override
    public void enableReplication(Topic topic) {
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt != null) {
            // The topic becomes an origin and is announced without a value.
            mt.setOrigin(true);
            forEachReplicationStream(s -> sendTopicAdded(s, mt, false));
        }
    }

    @Override
    public void enableReplicationAndSendValue(Topic topic) {
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt != null) {
            mt.setOrigin(true);
            forEachReplicationStream(s -> sendTopicAdded(s, mt, true));
        }
    }

    @Override
    public void disableReplication(Topic topic) {
        final MultiplexerTopic mt = theTopics.getTopic(topic.getTopicId());
        if (mt != null && mt.isOrigin()) {
            // Only the flag is cleared. Replicas receive no removal, and later updates are no
            // longer sent to them.
            mt.setOrigin(false);
        }
    }

    @Override
    public void addReplicationStream(
        MultiplexerClientState client,
        MultiplexerReplicationStream stream) {

        // Replaces any stream already held for this client identity.
        theReplicationStreams.put(client.getIdentity(), stream);
        // A new peer is first told of the partitions that this server has gained, then receives every topic this
        // server is the origin of, with its value.
        for (ObjectCursor<PartitionEvent> c : thePartitionEvents.values()) {
            stream.onPartitionEvent(this, c.value);
        }
        theTopics.forEachTopic(mt -> {
            if (mt.isOrigin()) {
                sendTopicAdded(stream, mt, true);
            }
        });
    }

    @Override
    public void onPartitionEvent(PartitionEvent event) {
        // A gain is kept under its partition, replacing an earlier one, and a loss deletes it.
        // Events of any other type are forwarded but not kept.
        final int partition = event.getPartitionGeneration().getPartition();
        if (event.getType() == PartitionEvent.Type.PARTITION_GAINED) {
            thePartitionEvents.put(partition, event);
        }
        else if (event.getType() == PartitionEvent.Type.PARTITION_LOST) {
            thePartitionEvents.remove(partition);
        }
        forEachReplicationStream(s -> s.onPartitionEvent(this, event));
    }

    @Override
    public void serialisedObject(SerialisedObject serialisedObject) {
        forEachReplicationStream(s -> s.onSerialisedObject(this, serialisedObject));
    }

    @Override
    public void removeSerialisedObject(SerialisedKey objectKey) {
        forEachReplicationStream(s -> s.onRemoveSerialisedObject(this, objectKey));
    }

    @Override
    public TopicMessageFormat getZlibMessageFormat() {
        return theZlibMessageFormat;
    }

    // ---------------------------------------------------------------------
    // Topic notifications and selections
    // ---------------------------------------------------------------------

    @Override
    public TopicNotificationSelections getTopicNotificationSelections() {
        return theTopicNotificationSelections;
    }

    @Override
    public boolean topicNotificationsSelectPath(
        SubscriberMultiplexerState singleClient,
        ConversationId notificationClient,
        String newTopic) {

        // Cleared so this check does not reuse entries from an earlier path.
        theSelectionCache.reset();
        return theTopicNotificationSelections.selectsPath(singleClient, notificationClient, newTopic, theSelectionCache);
    }

    @Override
    public void addToSelectionIndex(
        SubscriberMultiplexerState subscriberMultiplexerState,
        String path) {

        // The prefix entry is created on first use, and the subscriber's identity bit is set in
        // it.
        theSelectionIndex.computeIfAbsent(path, p -> new BitSet()).set(subscriberMultiplexerState.getIdentity());
    }

    @Override
    public void removeFromSelectionIndex(
        SubscriberMultiplexerState subscriberMultiplexerState,
        String path) {

        final BitSet subscribers = theSelectionIndex.get(path);
        if (subscribers != null) {
            subscribers.clear(subscriberMultiplexerState.getIdentity());
            // An emptied prefix is removed, matching what unregister does.
            if (subscribers.isEmpty()) {
                theSelectionIndex.remove(path);
            }
        }
    }

    @Override
    public InternSet<TopicSelections> getInternedTopicSelections() {
        return theInternedTopicSelections;
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo>
    getNotifySubscriptionReferenceFactory() {
        return theNotifySubscriptionReferenceFactory;
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification>
    getNotifyUnsubscriptionReferenceFactory() {
        return theNotifyUnsubscriptionReferenceFactory;
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent>
    getTopicNotificationEventReferenceFactory() {
        return theTopicNotificationEventReferenceFactory;
    }

    @Override
    public OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent>
    getTopicDescendantEventReferenceFactory() {
        return theTopicDescendantEventReferenceFactory;
    }

    // ---------------------------------------------------------------------
    // Topic removal by remote servers
    // ---------------------------------------------------------------------

    @Override
    public void setRemoteTopicRemovalState(
        SubscriberMultiplexerState remoteTopicsClient,
        Topic topic,
        boolean removalState) {

        // Records one remote client's removal state for the topic, keyed by the two identities.
        theRemovalVetoes.setTopicState(topic.getTopicId(), remoteTopicsClient.getIdentity(), removalState);
    }

    @Override
    public MultiplexerDownstreamTopicRemovalState precheckDownstreamTopicRemoval(BasicTopic node) {
        final int topicId = node.getTopicId();
        // A veto gives UNSATISFIED at once. Otherwise, no remote subscribers gives SATISFIED, and
        // any remote subscriber gives UNKNOWN.
        if (theRemovalVetoes.isVetoed(topicId)) {
            return MultiplexerDownstreamTopicRemovalState.UNSATISFIED;
        }
        return remoteSubscribers(topicId).isEmpty() ?
            MultiplexerDownstreamTopicRemovalState.SATISFIED :
            MultiplexerDownstreamTopicRemovalState.UNKNOWN;
    }

    @Override
    public List<CompletableFuture<TopicRemovalStateResponse>> queryDownstreamTopicRemoval(BasicTopic node) {
        final int topicId = node.getTopicId();
        final List<CompletableFuture<TopicRemovalStateResponse>> result = new ArrayList<>();
        // A vetoed topic gives an empty list, which is also what a topic with no remote
        // subscribers gives.
        if (theRemovalVetoes.isVetoed(topicId)) {
            return result;
        }
        // One request object is sent to every remote subscriber.
        final TopicRemovalStateRequest request = new TopicRemovalStateRequest(topicId);
        for (SubscriberMultiplexerState remote : remoteSubscribers(topicId)) {
            result.add(
                remote.getInternalClient()
                    .getServiceWiring()
                    .getServiceLocator()
                    .obtainService(ServerServices.QUERY_TOPIC_REMOVAL_STATE)
                    .sendCommand(request));
        }
        return result;
    }

    /**
     * @return the remote server clients subscribed to a topic
     */
    private List<SubscriberMultiplexerState> remoteSubscribers(int topicId) {
        // Only direct subscribers are checked, not session-path subscribers.
        final List<SubscriberMultiplexerState> result = new ArrayList<>();
        final MultiplexerTopic mt = theTopics.getTopic(topicId);
        if (mt != null) {
            for (int i = mt.nextSetBit(0); i >= 0; i = mt.nextSetBit(i + 1)) {
                final SubscriberMultiplexerState client = subscriber(i);
                if (client != null && client.isRemoteServerClient()) {
                    result.add(client);
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------
    // Diagnostics
    // ---------------------------------------------------------------------

    @Override
    public void assertTopicStateIsConsistent() throws IllegalStateException {
        final List<String> faults = new ArrayList<>();
        theTopics.forEachTopic(mt -> {
            // Compared by identity, so a different Topic object at the same identity counts as a
            // fault.
            if (theTopicTree.getTopicById(mt.getTopicId()) != mt.getTopic()) {
                faults.add(mt + " is not in the topic tree");
            }
            for (int i = mt.nextSetBit(0); i >= 0; i = mt.nextSetBit(i + 1)) {
                // Bits of identities awaiting the flush are allowed, since the flush has yet to
                // clear them.
                if (subscriber(i) == null && !theUnflushedUnregistrations.get(i)) {
                    faults.add(mt + " has unknown subscriber " + i);
                }
            }
        });
        if (!faults.isEmpty()) {
            // All faults are reported together in one exception.
            throw new IllegalStateException(String.join("; ", faults));
        }
    }

    /**
     * Write a record for each session and for each of its topic selections.
     *
     * @throws IOException if a record cannot be written
     */
    void reportSessions(
        RecordReport<SessionFields> sessionReport,
        RecordReport<TopicSelectionsFields> selectionsReport) throws IOException {

        for (Iterator<MultiplexerClientState> i = clients().iterator(); i.hasNext();) {
            final MultiplexerClientState client = i.next();
            client.diagnosticReport(sessionReport);
            sessionReport.nextRecord();

            if (client instanceof SubscriberMultiplexerState) {
                // Selections are gathered first because the report writer can throw IOException,
                // which the forEach lambdas cannot throw.
                final List<String[]> selections = new ArrayList<>();
                ((SubscriberMultiplexerState) client).getScopedTopicSelections().getTopicSelections()
                    .forEach((scope, scopeSelections) -> scopeSelections.forEach((selector, isSelect) -> {
                        // Only entries marked as selecting are written.
                        if (isSelect) {
                            selections.add(new String[] { scope, selector.getExpression() });
                        }
                    }));
                for (String[] selection : selections) {
                    selectionsReport.set(TopicSelectionsFields.SESSION_ID, client.getIdentity());
                    selectionsReport.set(TopicSelectionsFields.SCOPE, selection[0]);
                    selectionsReport.set(TopicSelectionsFields.SELECTOR, selection[1]);
                    selectionsReport.nextRecord();
                }
            }
        }
    }

    /**
     * Write a record for each topic and for each of its subscriptions.
     *
     * @throws IOException if a record cannot be written
     */
    void reportTopics(
        RecordReport<TopicFields> topicReport,
        RecordReport<SubscriptionFields> subscriptionReport) throws IOException {

        theTopics.diagnosticReport(topicReport, subscriptionReport);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getMultiplexerName() + "]";
    }

    /**
     * Compresses topic messages with zlib; a message that compression does not
     * make smaller stays as it is.
     */
    private static final class ZlibTopicMessageFormat implements TopicMessageFormat {
        @Override
        public Type getType() {
            return Type.ZLIB_COMPRRESSED;
        }

        @Override
        public TopicMessage apply(TopicMessage original) {
            final byte[] valueOrDelta = original.getValueOrDelta();
            // Uses the compressor for the current thread.
            final IBytesOutputStream compressed =
                ZlibCompression.forThread().compress(valueOrDelta, 0, valueOrDelta.length);
            // Example: a 100-byte value that compresses to 120 bytes is returned as it was, while
            // one that compresses to 40 bytes gives a new message.
            if (compressed.length() >= valueOrDelta.length) {
                return original;
            }
            // The new message carries the uncompressed and compressed bytes, with the original
            // message type encoded as ZLIB.
            return TopicMessage.create(
                MessageEncoding.ZLIB.encodeWithMessageTypeByte(original.getMessageType()),
                original.getTopic(),
                valueOrDelta,
                compressed.toBytes().toByteArrayInternal());
        }

        @Override
        public TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta) {
            // The delta is built with the uncompressed format first, then compressed by the same
            // rule as apply.
            return apply(UNCOMPRESSED_FORMAT.createDeltaMessage(topic, delta));
        }
    }
}
