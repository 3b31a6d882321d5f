package com.dortaria.diffusion.multiplexer.server.subscription;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.predicates.IntObjectPredicate;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.server.statistics.CompositeMultiplexerTopicMetrics;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetricsImpl;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * A map of {@link MultiplexerTopic} by identity. Encapsulates
 * creation of topics with source, reference and derived types ensuring correct
 * mapping of internal Topic to {@link MultiplexerTopic}.
 *
 * <p>
 * Methods must be accessed only from the thread that services multiplexer
 * messages.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerTopicMap {

    /**
     * Every known topic, keyed by topic identity.
     */
    private final IntObjectMap<MultiplexerTopic> topics =
            HPPCFactory.createIntObjectMap();
    /**
     * The subset of topics with at least one subscriber. It is kept in step by the direct
     * subscription hooks, removeSubscribers and remove.
     */
    private final IntObjectMap<MultiplexerTopic> subscribedTopics =
            HPPCFactory.createIntObjectMap();

    /**
     * Weak keys let an adaptor go once its TopicMetrics is no longer referenced elsewhere. metrics
     * holds the adaptor handed to topics. unwrappedMetrics holds one impl per unwrapped part,
     * shared by every adaptor built from that part.
     */
    private final Map<TopicMetrics, MultiplexerTopicMetrics> metrics =
            new WeakHashMap<>();
    private final Map<TopicMetrics, MultiplexerTopicMetricsImpl>
        unwrappedMetrics =
        new WeakHashMap<>();

    /**
     * Create and add a new source topic.
     *
     * @param topic the topic
     * @param topicMetrics interface to topic statistics
     * @param clientCount client count for metrics
     * @return the {@link MultiplexerSourceTopic}
     */
    public MultiplexerSourceTopic add(
            final Topic topic,
            final TopicMetrics topicMetrics,
            final int clientCount) {

        final int topicId = topic.getTopicId();
        final MultiplexerTopicMetrics multiplexerTopicMetrics =
                multiplexerMetricsFor(topicMetrics, clientCount);
        final MultiplexerSourceTopic result =
                new MultiplexerSourceTopic(
                        topic, multiplexerTopicMetrics, clientCount);
        // With assertions disabled, a duplicate identity silently replaces the earlier topic.
        final MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;

        return result;
    }

    /**
     * Create and add a new reference topic.
     *
     * @param topic the reference topic
     * @param sourceTopic the source topic
     * @param topicMetrics interface to topic statistics
     * @param clientCount client count for metrics
     * @return the {@link MultiplexerTopic}
     */
    public MultiplexerTopic addReference(
            final Topic topic,
            final Topic sourceTopic,
            final TopicMetrics topicMetrics,
            final int clientCount) {

        final int topicId = topic.getTopicId();
        final MultiplexerTopicMetrics multiplexerTopicMetrics =
                multiplexerMetricsFor(topicMetrics, clientCount);
        // The source topic must be added before any reference to it.
        final MultiplexerSourceTopic source = getSourceTopic(sourceTopic);
        final MultiplexerTopic result =
                new MultiplexerReferenceTopic(
                        topic, multiplexerTopicMetrics, clientCount, source);
        final MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;

        return result;
    }

    /**
     * Create and add a new derived topic.
     *
     * @param topic the derived topic
     * @param subscriberCounter the subscriber counter
     * @param topicMetrics interface to topic statistics
     * @param clientCount client count for metrics
     * @return the {@link MultiplexerSourceTopic}
     */
    public MultiplexerSourceTopic addDerived(
            final Topic topic,
            final TopicRemovalMonitor subscriberCounter,
            final TopicMetrics topicMetrics,
            final int clientCount) {

        final int topicId = topic.getTopicId();
        final MultiplexerTopicMetrics multiplexerTopicMetrics =
                multiplexerMetricsFor(topicMetrics, clientCount);
        final MultiplexerSourceTopic result =
                new MultiplexerDerivedTopic(
                        topic,
                        multiplexerTopicMetrics,
                        clientCount,
                        subscriberCounter);
        final MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;

        return result;
    }

    /**
     * Get a source topic, or fail with an assertion.
     *
     * @param topic the internal topic for the source
     * @return the source
     */
    public MultiplexerSourceTopic getSourceTopic(
            Topic topic) {

        // If the identity maps to a topic that is not a source, the cast throws
        // ClassCastException. An unknown identity gives null, which only the assertion catches.
        final MultiplexerSourceTopic result =
                (MultiplexerSourceTopic) getTopic(topic.getTopicId());
        assert result != null : "Unknown source topic " + topic;
        return result;
    }

    /**
     * Get a reference topic, or fail with an assertion.
     *
     * @param topic the internal topic for the reference
     * @return the reference topic
     */
    public MultiplexerReferenceTopic getReferenceTopic(
            Topic topic) {

        final MultiplexerReferenceTopic result =
                (MultiplexerReferenceTopic) getTopic(topic.getTopicId());
        assert result != null : "Unknown source topic " + topic;
        return result;
    }

    /**
     * Get a topic by identity.
     *
     * @param topicId the topic identity
     * @return the topic, or null if none is found for the identity
     */
    public MultiplexerTopic getTopic(int topicId) {
        return topics.get(topicId);
    }

    /**
     * Remove a topic.
     *
     * @param topic the topic
     * @return the topic, or null if none is found for the identity
     */
    public MultiplexerTopic remove(Topic topic) {
        final int topicId = topic.getTopicId();

        final MultiplexerTopic result = topics.remove(topicId);
        // Only topics with subscribers can be in subscribedTopics, so other topics need no removal
        // there.
        if (result != null && result.hasSubscribers()) {
            subscribedTopics.remove(topicId);
        }

        return result;
    }


    /**
     * Removes subscribers from all subscribed topics, notifying the callback,
     * and drops topics left without subscribers from the subscribed topics.
     *
     * @param subscribers the subscribers to remove
     * @param temporaryBitSet a scratch bit set
     * @param onUnsubscribe the callback
     */
    public void removeSubscribers(
            BitSet subscribers,
            BitSet temporaryBitSet,
            UnsubscriptionCallback onUnsubscribe) {

        // Drops each topic left with no subscribers. The same temporaryBitSet is reused for every
        // topic without being cleared. This is safe because after each topic it holds only a
        // subset of subscribers.
        subscribedTopics.removeAll((IntObjectPredicate<MultiplexerTopic>) (k, mt) -> mt.removeSubscribers(
                subscribers, temporaryBitSet, onUnsubscribe));
    }

    /**
     * Add a diagnostic report on the topics and subscriptions.
     *
     * @param topicReport the topic report
     * @param subscriptionReport the subscription report
     * @throws IOException if there is an error writing the record
     */
    public void diagnosticReport(
            final RecordReport<TopicFields> topicReport,
            RecordReport<SubscriptionFields> subscriptionReport)
            throws IOException {

        final MessageSizeAccumulator accumulator =
                new MessageSizeAccumulator();

        // One topic record per topic, closed by nextRecord. Subscription records are written
        // inside diagnosticReport, and the shared accumulator resets for each topic.
        for (final Iterator<IntObjectCursor<MultiplexerTopic>> t =
                topics.iterator(); t.hasNext();) {
            final MultiplexerTopic multiplexerTopic = t.next().value;
            multiplexerTopic.diagnosticReport(
                    accumulator, topicReport, subscriptionReport);
            topicReport.nextRecord();
        }
    }

    /**
     * Perform an action with each topic.
     *
     * @param action the action to perform on each topic
     */
    public void forEachTopic(Consumer<? super MultiplexerTopic> action) {
        topics.forEach((IntObjectProcedure<MultiplexerTopic>) (k, v) -> action.accept(v));
    }

    /**
     * Sets topic statistics.
     *
     * @param topic the topic
     * @param newMetrics metrics
     */
    public void setTopicMetrics(
            final Topic topic,
            final TopicMetrics newMetrics) {

        // The topic must already be in the map; otherwise mt is null and the next line throws.
        final MultiplexerTopic mt = getTopic(topic.getTopicId());
        mt.setTopicMetrics(multiplexerMetricsFor(newMetrics, mt.size()));
    }

    /**
     * Get or create an adaptor for an implementation-specific topic metrics.
     *
     * @param topicMetrics the implementation topic metrics
     * @param clientCount the current client count
     * @return the adaptor
     */
    private MultiplexerTopicMetrics multiplexerMetricsFor(
            final TopicMetrics topicMetrics,
            final int clientCount) {

        // clientCount is used only when a new impl is created; existing adaptors and impls are
        // reused as they are. A TopicMetrics that unwraps to one part maps straight to that part's
        // impl. Two parts give a composite over both impls, and a part shared with another
        // TopicMetrics shares its impl.
        return metrics.computeIfAbsent(
                topicMetrics, x -> {
                    List<MultiplexerTopicMetricsImpl> parts =
                            x.unwrappedStream().map(
                                    y -> unwrappedMetrics.computeIfAbsent(
                                            y,
                                            z -> new MultiplexerTopicMetricsImpl(
                                                    clientCount)))
                                    .collect(Collectors.toList());

                    return parts.size() == 1 ?
                            parts.get(0) : new CompositeMultiplexerTopicMetrics(
                                    parts);
                });
    }

    /**
     * Accumulate and clear the topic statistics.
     */
    public void accumulateTopicMetrics() {
        // Only the per-part impls are accumulated, so a part shared by several composites is
        // accumulated and cleared once.
        for (Map.Entry<TopicMetrics, MultiplexerTopicMetricsImpl> e :
             unwrappedMetrics.entrySet()) {
            e.getValue().accumulateAndClear(e.getKey());
        }
    }

    /**
     * Update the subscribed topics before subscribing directly to a non-wildcard topic.
     *
     * @param multiplexerTopic for the topic.
     */
    public void onBeforeDirectSubscription(MultiplexerTopic multiplexerTopic) {
        // Must run before the subscriber is added, because the topic is registered only while it
        // still has no subscribers, that is, for the first one.
        if (!multiplexerTopic.hasSubscribers()) {
            subscribedTopics.put(multiplexerTopic.getTopicId(), multiplexerTopic);
        }
    }

    /**
     * Update the subscribed topics after unsubscribing directly from a non-wildcard topic.
     *
     * @param multiplexerTopic for the topic.
     */
    public void onAfterDirectUnsubscription(MultiplexerTopic multiplexerTopic) {
        // Must run after the subscriber is removed, so that only the last unsubscription drops the
        // topic.
        if (!multiplexerTopic.hasSubscribers()) {
            subscribedTopics.remove(multiplexerTopic.getTopicId());
        }
    }


}
