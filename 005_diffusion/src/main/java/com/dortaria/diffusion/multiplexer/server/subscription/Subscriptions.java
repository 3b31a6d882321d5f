package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base for session path and path-target subscription classes.
 */
@NotThreadSafe
@MultiplexerOnly
public abstract class Subscriptions extends BitSet {
    /**
     * Bit set indexed by subscriber ID. clientCount only sizes the initial set, which still grows
     * for larger IDs.
     */
    public Subscriptions(int clientCount) {
        super(clientCount);
    }

    public final boolean hasSubscriber(int subscriberId) {
        return get(subscriberId);
    }

    public final boolean hasSubscribers() {
        return !isEmpty();
    }

    public void addSubscription(int subscriberId) {
        set(subscriberId);
    }

    /**
     * The return value tells callers whether a subscription was really removed.
     */
    public boolean clearSubscriptionIfSet(int subscriberId) {
        if (hasSubscriber(subscriberId)) {
            clear(subscriberId);
            return true;
        } else {
            return false;
        }
    }

    public final int getNumberOfSubscriptions() {
        return cardinality();
    }

    /**
     * Called when a {@link MultiplexerTopic} has been removed at the server
     * side. Notify any subscribed client that the topic has gone away.
     */
    protected void onLinkableTopicRemoved(MultiplexerTopic removedTopic, UnsubscriptionCallback onUnsubscribe) {
        // Only subclasses that link to a target topic override this.
        throw new AssertionError(this + " cannot be linked");
    }

    /**
     * Identity semantics replace BitSet's content equality, so two sets with the same subscribers
     * stay distinct keys.
     */
    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public final boolean equals(Object o) {
        return (o == this);
    }
}
