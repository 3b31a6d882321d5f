/*
 * Immutable value describing how a client's message queue is managed: whether it conflates, which
 * throttler applies and the throttler's limit. Callers obtain instances only through the static
 * factories, which reuse two shared unthrottled instances and set the limit to 0 whenever the type
 * is UNTHROTTLED. Equality goes through the MessageQueuePolicy interface accessors, so an instance
 * compares equal to any other implementation that reports the same three values.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link MessageQueuePolicy}.
 *
 */
@Immutable
public final class MessageQueuePolicyImpl implements MessageQueuePolicy {
    /**
     * Shared instances handed out by the factories. Both carry limit 0, so unconstrained() and
     * conflated() differ only in the conflated flag.
     */
    private static final MessageQueuePolicy UNCONFLATED = new MessageQueuePolicyImpl(
        false,
        ThrottlerType.UNTHROTTLED,
        0);

    private static final MessageQueuePolicy CONFLATED = new MessageQueuePolicyImpl(
        true,
        ThrottlerType.UNTHROTTLED,
        0);

    private final boolean conflated;
    private final ThrottlerType throttlerType;
    private final int throttlingLimit;

    /**
     * @return an unconstrained policy
     */
    public static MessageQueuePolicy unconstrained() {
        return UNCONFLATED;
    }

    /**
     * @return a conflated policy.
     */
    public static MessageQueuePolicy conflated() {
        return CONFLATED;
    }

    /**
     * Create a standard throttled policy.
     *
     * @param throttlerType - the type of throttling
     * @param throttlingLimit - the limit for the throttler
     * @return the created policy
     */
    public static MessageQueuePolicy createThrottled(ThrottlerType throttlerType, int throttlingLimit) {
        // An unthrottled request collapses to the shared conflated instance and discards the given
        // limit. For example, createThrottled(UNTHROTTLED, 50) returns the policy with limit 0.
        if (throttlerType == ThrottlerType.UNTHROTTLED) {
            return conflated();
        }

        // Every throttled policy built here is also conflated.
        return new MessageQueuePolicyImpl(
            true,
            throttlerType,
            throttlingLimit);
    }

    /**
     * Constructor.
     *
     * @param conflated - is the queue conflated
     * @param throttlerType - the type of throttler
     * @param throttlingLimit - the limit of the throttler
     */
    private MessageQueuePolicyImpl(boolean conflated, ThrottlerType throttlerType, int throttlingLimit) {
        this.conflated = conflated;
        this.throttlerType = throttlerType;

        // Forcing the limit to 0 for UNTHROTTLED stops equals and hashCode from telling apart
        // unthrottled policies that were given different limits.
        if (throttlerType == ThrottlerType.UNTHROTTLED) {
            this.throttlingLimit = 0;
        } else {
            this.throttlingLimit = throttlingLimit;
        }
    }

    @Override
    public boolean isConflated() {
        return conflated;
    }

    @Override
    public ThrottlerType getThrottlerType() {
        return throttlerType;
    }

    @Override
    public int getThrottlingLimit() {
        return throttlingLimit;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (conflated ? 1231 : 1237);
        result = prime * result + throttlerType.hashCode();
        result = prime * result + throttlingLimit;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || ! (o instanceof MessageQueuePolicy)) {
            return false;
        }

        MessageQueuePolicy other = (MessageQueuePolicy) o;

        return
            conflated == other.isConflated() &&
            throttlerType == other.getThrottlerType() &&
            throttlingLimit == other.getThrottlingLimit();
    }

    @Override
    public String toString() {
        return String.format(
            "%s[conflated=%s, %s, limit=%d]",
            getClass().getSimpleName(), conflated, throttlerType, throttlingLimit);
    }

}
