/*
 * Tracks, for one session path topic, which subscribers are subscribed and through which target
 * topic. The inherited bit set holds every subscriber of the path, and subscriptionsByTarget holds
 * one SessionPathSubscriptions per target, each a bit set of the subscribers reaching the path
 * through that target. A subscriber sits in at most one target set, because addSubscription
 * refuses one already on the path. Creating the first set for a target links it to that target and
 * emptying it unlinks it; removal of the target comes back through removeSubscriptions.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.BitSet;
import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * Records client subscriptions for a particular session path in the context of
 * a server multiplexer.
 */
@NotThreadSafe
@MultiplexerOnly
public final class SessionPath extends Subscriptions {
    private final int topicId;
    private final String path;
    @SuppressFBWarnings("SE_BAD_FIELD")
    private final IntObjectMap<SessionPathSubscriptions> subscriptionsByTarget = HPPCFactory.createIntObjectMap();

    public SessionPath(int topicId, String path, int clientCount) {
        super(clientCount);
        this.topicId = topicId;
        this.path = path;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getPath() {
        return path;
    }

    public boolean hasSubscription(int subscriberId, MultiplexerTopic target) {
        // The path-level bit is checked first as a cheap exit, since a subscriber without it is in
        // no target set.
        if (!hasSubscriber(subscriberId)) {
            return false;
        }
        final SessionPathSubscriptions existing = subscriptionsByTarget.get(target.getTopicId());
        return (existing != null) && existing.hasSubscriber(subscriberId);
    }

    /**
     * Add subscriptions for this path and a specified target topic linked with
     * the specified client.
     *
     * @param subscriberId the client ID to lookup
     * @param target the target topic
     * @param clientCount the current total number of clients (for bit set resizing)
     */
    public SessionPathSubscriptions addSubscription(int subscriberId, MultiplexerTopic target, int clientCount) {
        if (hasSubscriber(subscriberId)) {
            throw new IllegalStateException("Already subscribed");
        }
        final int targetTopicId = target.getTopicId();
        // HPPC indexOf returns a negative value for a missing key, which indexInsert then takes to
        // insert without hashing again.
        final int existingIndex = subscriptionsByTarget.indexOf(targetTopicId);
        final SessionPathSubscriptions subscriptions;

        if (existingIndex >= 0) {
            subscriptions = subscriptionsByTarget.indexGet(existingIndex);
            assert !subscriptions.hasSubscriber(subscriberId)
                : this + " has inconsistent subscriptions for " + subscriberId;
        } else {
            subscriptions = new SessionPathSubscriptions(this, target, clientCount);
            subscriptionsByTarget.indexInsert(existingIndex, targetTopicId, subscriptions);
            // Linking happens only when the set is created, so the target holds one link per
            // session path topic id.
            target.linkSessionPathSubscriptions(this.topicId, subscriptions);
        }

        // Setting both the path bit and the target set bit keeps the path set equal to the union
        // of all target sets.
        addSubscription(subscriberId);
        subscriptions.addSubscription(subscriberId);

        return subscriptions;
    }

    /**
     * Remove subscriptions from this path for all targets for specified client.
     *
     * @param subscriberId the client ID to lookup
     */
    public SessionPathSubscriptions clearSubscription(int subscriberId) {
        // The path-level bit says whether any target set holds the subscriber, and there is at
        // most one, so the loop returns at the first set that had the bit, unlinking and dropping
        // it if it is now empty. Returns null when the subscriber was not subscribed.
        if (clearSubscriptionIfSet(subscriberId)) {
            for (Iterator<IntObjectCursor<SessionPathSubscriptions>> i = subscriptionsByTarget.iterator(); i.hasNext();) {
                final IntObjectCursor<SessionPathSubscriptions> c = i.next();
                final SessionPathSubscriptions subscriptions = c.value;
                if (subscriptions.clearSubscriptionIfSet(subscriberId)) {
                    if (!subscriptions.hasSubscribers()) {
                        final MultiplexerTopic target = subscriptions.getTarget();
                        target.unlinkSessionPathSubscriptions(topicId);
                        subscriptionsByTarget.remove(target.getTopicId());
                    }
                    return subscriptions;
                }
            }
            assert false : this + " had inconsistent subscriptions for " + subscriberId;
        }
        return null;
    }

    /**
     * Called from target {@link SessionPathSubscriptions}.
     */
    void removeSubscriptions(SessionPathSubscriptions subscriptions) {
        // Clears every subscriber of the removed target from the path-level set; the target set
        // keeps its own bits so it can still notify them.
        andNot(subscriptions);
        final SessionPathSubscriptions removed = subscriptionsByTarget.remove(subscriptions.getTarget().getTopicId());
        assert removed == subscriptions : (removed + " != " + subscriptions);
    }

    /**
     * @return true if this path has no subscribers.
     */
    public boolean removeSubscribers(
        BitSet subscribers,
        BitSet temporaryBitSet,
        UnsubscriptionCallback onUnsubscribe) {
        andNot(subscribers);
        // Each target set removes its share of the subscribers and reports whether it is now
        // empty, and removeAll drops those entries. Removing {2} with targets A={2} and B={5}
        // drops A, keeps B and leaves the path set {5}, so false is returned.
        subscriptionsByTarget.removeAll((targetId, subscriptions) ->
            subscriptions.removeSubscribers(subscribers, temporaryBitSet, onUnsubscribe));
        return !hasSubscribers();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + topicId + " " + path + " " + super.toString() + "]";
    }
}
