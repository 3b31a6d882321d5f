package com.dortaria.diffusion.sources.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.sources.TopicSourceState;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A message indicating that the state of a source has changed
 */
@Immutable @ThreadSafe
public class TopicSourceStateRequest {

    /**
     * hashCode and equals dereference all three fields, so none may be null for those methods to
     * work.
     */
    private final TopicSourceState newState, oldState;
    private final ConversationId cid;

    /**
     * @param cid conversation id
     * @param oldState old state
     * @param newState new state
     */
    public TopicSourceStateRequest(ConversationId cid, TopicSourceState oldState,
            TopicSourceState newState) {
        this.cid = cid;
        this.oldState = oldState;
        this.newState = newState;
    }

    /**
     * @return the oldState
     */
    public TopicSourceState getOldState() {
        return oldState;
    }

    /**
     * @return the newState
     */
    public TopicSourceState getNewState() {
        return newState;
    }

    /**
     * @return the ConversationId
     */
    public ConversationId getConversationId() {
        return cid;
    }

    @Override
    public int hashCode() {
        // Old and new states share the multiplier 31, so a request and its reverse (states
        // swapped) hash the same. equals still tells them apart because it compares each field in
        // its own position.
        return cid.hashCode() + 31 * oldState.hashCode() + 31 * newState.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || ! getClass().equals(o.getClass())) {
            return false;
        }

        TopicSourceStateRequest other =
            (TopicSourceStateRequest)o;

        return oldState.equals(other.oldState) && newState.equals(other.newState) &&
               cid.equals(other.cid);
    }

}
