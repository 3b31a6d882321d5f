/*
 * Represents whether a client message queue is conflated, using one boolean. There are only two
 * shared instances, reached through unconflated() and conflated(). The constructor is private, so
 * code outside this class obtains only those two. Equality and hashing still compare the flag
 * rather than identity.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;

import net.jcip.annotations.Immutable;

/**
 * A message queue policy implementation.
 */
@Immutable
public final class MessageQueuePolicyImpl implements MessageQueuePolicy {

    /**
     * Created once when the class loads and shared by every caller of unconflated().
     */
    private static final MessageQueuePolicy UNCONFLATED = new MessageQueuePolicyImpl(false);

    private static final MessageQueuePolicy CONFLATED = new MessageQueuePolicyImpl(true);

    /**
     * @return The unconflated {@link MessageQueuePolicy} singleton.
     */
    public static MessageQueuePolicy unconflated() {
        return UNCONFLATED;
    }

    /**
     * @return The conflated {@link MessageQueuePolicy} singleton.
     */
    public static MessageQueuePolicy conflated() {
        return CONFLATED;
    }

    /**
     * Fixed at construction. This is the only state that equals, hashCode and toString use.
     */
    private final boolean conflated;

    private MessageQueuePolicyImpl(boolean conflated) {
        this.conflated = conflated;
    }

    @Override
    public boolean isConflated() {
        return conflated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // Instances of other MessageQueuePolicy implementations never compare equal, even with the
        // same flag.
        if (!(o instanceof MessageQueuePolicyImpl)) { return false; }
        MessageQueuePolicyImpl that = (MessageQueuePolicyImpl) o;
        return conflated == that.conflated;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the two instances hash
        // differently.
        return Boolean.hashCode(conflated);
    }

    @Override
    public String toString() {
        return "MessageQueuePolicyImpl{conflated=" + conflated + "}";
    }

}
