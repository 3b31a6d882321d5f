/*
 * Holds the subscribers that reach one session path through one target topic, and acts as the
 * message topic they are sent: id and path come from the session path, while specification, write
 * statistics and load messages come from the target. Removal runs both ways: when the target goes,
 * onLinkableTopicRemoved clears the path's bits and notifies these subscribers; when subscribers
 * leave, removeSubscribers notifies them and unlinks the target once the set is empty.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Records client subscriptions for a path and target topic in the context of a
 * server multiplexer.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public final class SessionPathSubscriptions extends Subscriptions implements MessageMultiplexerTopic {
    @SuppressFBWarnings("SE_BAD_FIELD")
    private final SessionPath sessionPath;
    private final MultiplexerTopic target;

    public SessionPathSubscriptions(
        SessionPath sessionPath,
        MultiplexerTopic target,
        int clientCount) {
        super(clientCount);
        this.sessionPath = sessionPath;
        this.target = target;
    }

    @Override
    public int getTopicId() {
        return sessionPath.getTopicId();
    }

    @Override
    public String getPath() {
        return sessionPath.getPath();
    }

    public MultiplexerTopic getTarget() {
        return target;
    }

    @Override
    public InternalTopicSpecification<?> getTopicSpecification() {
        return target.getTopicSpecification();
    }

    @Override
    public void onWriteMessage(int valueBytes, int compressedValueBytes) {
        target.onWriteMessage(valueBytes, compressedValueBytes);
    }

    @Override
    public TopicLoadMessages getLoadMessages() {
        // Each load message of the target is duplicated for this topic, so subscribers receive it
        // under the session path's id and path.
        return TopicLoadMessages.adaptForTopic(target.getLoadMessages(), this);
    }

    @Override
    protected void onLinkableTopicRemoved(MultiplexerTopic removedTopic, UnsubscriptionCallback onUnsubscribe) {
        assert removedTopic == target : removedTopic + " not for " + this;
        // The path clears its bits and drops this entry first; this set keeps its own bits, which
        // are then used to notify each subscriber.
        sessionPath.removeSubscriptions(this);
        // Notify clients
        notifyCallbacks(this, onUnsubscribe);
    }

    boolean removeSubscribers(
        BitSet subscribers,
        BitSet temporaryBitSet,
        UnsubscriptionCallback onUnsubscribe) {
        // temporaryBitSet is scratch space owned by the caller and is overwritten. It ends as the
        // subscribers actually removed: for subscribers {1,3,5} and this set {3,4} it holds {3},
        // this set becomes {4}, and only subscriber 3 is notified.
        temporaryBitSet.clear();
        temporaryBitSet.or(subscribers);
        temporaryBitSet.and(this);
        andNot(temporaryBitSet);
        notifyCallbacks(temporaryBitSet, onUnsubscribe);
        // Unlink the target if no longer needed
        if (!hasSubscribers()) {
            target.unlinkSessionPathSubscriptions(sessionPath.getTopicId());
            return true;
        }
        return false;
    }

    /**
     * Invoke the unsubscription callback for each subscriber in the given set.
     */
    private void notifyCallbacks(BitSet bs, UnsubscriptionCallback onUnsubscribe) {
        if (!bs.isEmpty()) {
            UnsafeBitSetAccess.forEach(bs, i -> {
                // Statistics are decremented only when the callback reports that a client was
                // notified.
                if (onUnsubscribe.apply(this, i)) {
                    getTarget().decrementSubscriptionStatistics(i);
                }
            });
        }
    }

    public SessionPath getSessionPath() {
        return sessionPath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sessionPath + " " + target + " " + super.toString() + "]";
    }

}
