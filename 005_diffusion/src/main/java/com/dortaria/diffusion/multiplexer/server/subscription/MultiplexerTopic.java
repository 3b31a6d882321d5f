package com.dortaria.diffusion.multiplexer.server.subscription;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.io.IOException;
import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base implementation of {@link MessageMultiplexerTopic} used to store topic,
 * metrics and subscription data for clients in a multiplexed session.
 * <p>
 * The underlying topic does not change once set by construction, but the
 * metrics may be replaced with {@link #setTopicMetrics(MultiplexerTopicMetrics)}.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public abstract class MultiplexerTopic
        extends Subscriptions
        implements MessageMultiplexerTopic {

    private final Topic topic;
    private MultiplexerTopicMetrics metrics;
    /**
     * A shared empty sentinel, recognised by identity. It must never be written to, so linking
     * replaces it with a fresh map before the first put.
     */
    private static final IntObjectMap<SessionPathSubscriptions> EMPTY =
            HPPCFactory.createIntObjectMap();
    private IntObjectMap<SessionPathSubscriptions> sessionPathSubscriptions =
            EMPTY;

    /**
     * Constructor.
     *
     * @param topic the topic
     * @param metrics the topic metrics
     * @param clientCount initial client count for metrics
     */
    MultiplexerTopic(
            Topic topic,
            MultiplexerTopicMetrics metrics,
            int clientCount) {

        super(clientCount);
        this.topic = topic;
        this.metrics = metrics;
    }

    /**
     * Get the topic.
     *
     * @return the topic
     */
    public final Topic getTopic() {
        return topic;
    }

    @Override
    public final InternalTopicSpecification<?> getTopicSpecification() {
        return topic.getTopicSpecification();
    }

    @Override
    public final int getTopicId() {
        return topic.getTopicId();
    }

    @Override
    public final String getPath() {
        return topic.getPath();
    }

    /**
     * Returns true if this topic authors its own content.
     *
     * @return true if this is an origin topic
     */
    public boolean isOrigin() {
        return false;
    }

    /**
     * Sets whether this topic should author its own content.
     *
     * @param isOrigin true if this is an origin topic
     */
    public void setOrigin(boolean isOrigin) { // NOSONAR
        throw new UnsupportedOperationException("setOrigin called for " + this);
    }

    /**
     * Notify the callback for each subscriber to this topic, then notify and
     * unlink any linked session path subscriptions.
     *
     * @param onUnsubscribe the callback to perform for each subscription
     */
    public final void onRemovedTopic(UnsubscriptionCallback onUnsubscribe) {
        // Order matters. Subscribers are notified first, then each linked session path
        // subscription. Finally the links are dropped by restoring the sentinel.
        notifyCallbacks(this, onUnsubscribe);
        for (ObjectCursor<SessionPathSubscriptions> linked :
                sessionPathSubscriptions.values()) {
            linked.value.onLinkableTopicRemoved(this, onUnsubscribe);
        }
        sessionPathSubscriptions = EMPTY;
    }

    @Override
    public final void addSubscription(int subscriberId) {
        // A duplicate subscription is checked only when assertions are enabled, so callers must
        // check hasSubscriber first.
        assert !hasSubscriber(subscriberId);
        super.addSubscription(subscriberId);
    }

    /**
     * Increment topic subscription statistics.
     *
     * @param subscriberId the subscriber identity
     */
    public final void incrementSubscriptionStatistics(int subscriberId) {
        // Bumps the subscriber count before the metrics; decrementSubscriptionStatistics undoes
        // both in the same order.
        increaseSubscriberCount();
        incrementSubscriptionMetrics(subscriberId);
    }

    /**
     * Decrement topic subscription statistics if a subscriber unsubscribes.
     *
     * @param subscriberId the subscriber identity
     */
    public final void decrementSubscriptionStatistics(int subscriberId) {
        decreaseSubscriberCount(1);
        decrementSubscriptionMetrics(subscriberId);
    }

    /**
     * Removes subscribers from this topic and notifies the callback for each
     * one that was subscribed.
     *
     * @param subscribers the subscribers to remove from this collection
     * @param temporaryBitSet a scratch bit set
     * @param onUnsubscribe the callback
     * @return true if the topic no longer has any subscribers
     */
    final boolean removeSubscribers(
            BitSet subscribers,
            BitSet temporaryBitSet,
            UnsubscriptionCallback onUnsubscribe) {

        // On entry temporaryBitSet may hold only identities that are also in subscribers. After
        // the or and and it holds exactly those removed from this topic. Example: subscribers
        // {1,3,5}, topic {3,4} gives {3}, and the topic keeps {4}.
        temporaryBitSet.or(subscribers);
        // Retain only those previously subscribed to trigger the callback
        temporaryBitSet.and(this);
        // Bits are cleared before notifying, so hasSubscriber is already false for each identity
        // passed to the callback.
        andNot(temporaryBitSet);
        notifyCallbacks(temporaryBitSet, onUnsubscribe);
        return isEmpty();
    }

    /**
     * Notify a callback object for each subscriber to a topic whose identities
     * are marked in a collection, decrementing topic statistics if the callback
     * returns true.
     *
     * @param bs the subscribers
     * @param onUnsubscribe the callback
     */
    private void notifyCallbacks(
            BitSet bs,
            UnsubscriptionCallback onUnsubscribe) {

        // Skips the iteration entirely when there is no one to notify.
        if (!bs.isEmpty()) {
            UnsafeBitSetAccess.forEach(bs, i -> {
                // Statistics are decremented only for identities the callback reports as
                // unsubscribed.
                if (onUnsubscribe.apply(this, i)) {
                    decrementSubscriptionStatistics(i);
                }
            });
        }
    }

    /**
     * Increase the number of subscribed sessions by 1.
     */
    protected void increaseSubscriberCount() {
        topic.getTopicRemovalMonitor().changeSubscriberCount(1);
    }

    /**
     * Decrease the number of subscribed sessions.
     *
     * @param i the non-negative decrement
     */
    protected void decreaseSubscriberCount(int i) {
        // A decrement of zero makes no call to the removal monitor.
        assert i >= 0;
        if (i > 0) {
            topic.getTopicRemovalMonitor().changeSubscriberCount(-i);
        }
    }

    /**
     * Increment subscription statistics.
     *
     * @param subscriberId the subscriber identity
     */
    private void incrementSubscriptionMetrics(int subscriberId) {
        metrics.addSubscription(subscriberId);
    }

    /**
     * Decrement subscription statistics.
     *
     * @param subscriberId the subscriber identity
     */
    private void decrementSubscriptionMetrics(int subscriberId) {
        metrics.removeSubscription(subscriberId);
    }

    /**
     * Sets topic metrics statistics.
     *
     * @param newMetrics metrics
     */
    public final void setTopicMetrics(MultiplexerTopicMetrics newMetrics) {
        // This topic's subscribers move from the old metrics to the new before the field is
        // swapped, so each subscription is counted in exactly one metrics object.
        metrics.removeSubscriptions(this);
        newMetrics.addSubscriptions(this);
        metrics = newMetrics;
    }

    @Override
    public final void onWriteMessage(int valueBytes, int compressedValueBytes) {
        metrics.addSubscriberUpdate(valueBytes, compressedValueBytes);
    }

    /**
     * Link session path subscriptions to this topic.
     *
     * @param topicId the topic identity
     * @param subscriptions the subscriptions
     */
    final void linkSessionPathSubscriptions(
            int topicId,
            SessionPathSubscriptions subscriptions) {

        // Allocates a per-topic map only on the first link. Unlinked topics share the sentinel.
        if (sessionPathSubscriptions == EMPTY) {
            sessionPathSubscriptions = HPPCFactory.createIntObjectMap();
        }
        Subscriptions old = sessionPathSubscriptions.put(topicId, subscriptions);
        // Only one link per topic identity is allowed; this is enforced only by the assertion.
        assert old == null : old + ", " + subscriptions;
    }

    /**
     * Unlink session path subscriptions from this topic.
     *
     * @param topicId the topic identity
     */
    final void unlinkSessionPathSubscriptions(
            int topicId) {

        // Removing an absent key is a no-op, so this leaves the shared sentinel unchanged when
        // nothing is linked.
        sessionPathSubscriptions.remove(topicId);
    }

    /**
     * Get all session path subscriptions linked to this topic.
     *
     * @return a collection of session path subscriptions for the topic
     */
    public final IntObjectMap<SessionPathSubscriptions> getSessionPathSubscriptions() {
        // Returns the live map, possibly the shared sentinel, so callers must not modify it.
        return sessionPathSubscriptions;
    }

    @Override
    public final String toString() {
        return String.format(
                "%s[%s %s]",
                getClass().getSimpleName(),
                topic.getPath(),
                super.toString());
    }

    /**
     * Add a report writer on the topic and subscriptions.
     *
     * @param sizeAccumulator for the message size
     * @param topicRecord the topic record
     * @param subscriptionReport the subscription report
     * @throws IOException if there is an error writing the report
     */
    void diagnosticReport(
            MessageSizeAccumulator sizeAccumulator,
            final com.dortaria.diffusion.reports.Record<TopicFields> topicRecord,
            RecordReport<SubscriptionFields> subscriptionReport)
            throws IOException {

        final int topicId = topic.getTopicId();

        topicRecord.set(TopicFields.ID, topicId);
        topicRecord.set(TopicFields.TYPE, topic.getTopicType());
        topicRecord.set(TopicFields.PATH, topic.getPath());

        // One subscription record per marked subscriber, in ascending identity order. nextSetBit
        // returns -1 after the last one.
        for (int i = nextSetBit(0); i >= 0; i = nextSetBit(i + 1)) {
            subscriptionReport.set(SubscriptionFields.TOPIC_ID, topicId);
            subscriptionReport.set(SubscriptionFields.SUBSCRIBER_ID, i);
            subscriptionReport.nextRecord();
        }
    }
}
