/*
 * Holds the session id of the client whose queue is to be throttled, together with a throttler
 * type and its limit. Both extra fields are folded into the equality, hashing and string form
 * inherited from the session id request base.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy.ThrottlerType;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Request to throttle a client's message queue.
 */
@Immutable
public final class ThrottleClientQueueRequest extends AbstractSessionIdRequest {

    /**
     * hashCode and equals call methods on this field, so it must be non-null whenever they are
     * used.
     */
    private final ThrottlerType throttlerType;
    private final int throttlingLimit;

    /**
     * Constructor.
     * @param sessionId the session id of the client to throttle
     * @param throttlerType the throttler type
     * @param throttlingLimit the throttling limit
     */
    public ThrottleClientQueueRequest(
            final InternalSessionId sessionId,
            final ThrottlerType throttlerType,
            final int throttlingLimit) {

        super(sessionId);
        this.throttlerType = throttlerType;
        this.throttlingLimit = throttlingLimit;
    }

    /**
     * @return the throttler type.
     */
    public ThrottlerType getThrottlerType() {
        return throttlerType;
    }

    /**
     * @return the throttling limit.
     */
    public int getThrottlingLimit() {
        return throttlingLimit;
    }

    @Override
    public int hashCode() {
        // Extends the base hash: with base hash h, type hash t and limit 10, the result is (h * 31
        // + t) * 31 + 10.
        int result = super.hashCode();
        result = result * 31 + throttlerType.hashCode();
        result = result * 31 + throttlingLimit;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        // The cast relies on super.equals having already returned false for objects of any other
        // class.
        ThrottleClientQueueRequest other = (ThrottleClientQueueRequest) o;
        return throttlingLimit == other.throttlingLimit
                && throttlerType.equals(other.throttlerType);

    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        // Appends, for example, ", MESSAGES_PER_SECOND, 100" after the base details.
        result.append(", ").append(throttlerType).append(", ").append(throttlingLimit);
    }

}
