package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy.ThrottlerType;
import com.dortaria.diffusion.client.session.SessionId;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionIdRequest} for setting the throttler state of a client queue.
 */
@Immutable
public final class ThrottleClientQueueRequest extends AbstractSessionIdRequest {
    /**
     * hashCode and equals call methods on this field, so it must be non-null.
     */
    private final ThrottlerType throttlerType;
    private final int throttlingLimit;

    /**
     * Constructor.
     *
     * @param sessionId
     *            the {@link SessionId}.
     * @param throttlerType
     *            the throttler type.
     * @param throttlingLimit
     *            the throttling limit.
     */
    public ThrottleClientQueueRequest(final SessionId sessionId, final ThrottlerType throttlerType,
        final int throttlingLimit) {
        super(sessionId);
        this.throttlerType = throttlerType;
        this.throttlingLimit = throttlingLimit;
    }

    /**
     * Gets the throttler type.
     *
     * @return the type.
     */
    public ThrottlerType getThrottlerType() {
        return throttlerType;
    }

    /**
     * Gets the throttling limit.
     *
     * @return the limit.
     */
    public int getThrottlingLimit() {
        return throttlingLimit;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each step multiplies by 31 and adds the next field, and int overflow simply wraps. For
        // example, base hash 1, type hash 2 and limit 10 give (1*31+2)*31+10 = 1033.
        result = result * 31 + throttlerType.hashCode();
        result = result * 31 + throttlingLimit;
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        final ThrottleClientQueueRequest other = (ThrottleClientQueueRequest) o;
        // The cast relies on super.equals being false for any object that is not this class.
        return (throttlingLimit == other.throttlingLimit) && throttlerType.equals(other.throttlerType);
    }

    @Override
    protected void appendStringDetails(final StringBuilder result) {
        super.appendStringDetails(result);
        result.append(", ").append(throttlerType).append(", ").append(throttlingLimit);
    }
}
