package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;

import net.jcip.annotations.Immutable;

/**
 * Container for an {@link UpdateSourceDeltaRequest} with the update source
 * generation and the description of the requesting session.
 *
 */
@Immutable
public final class UpdateSourceDeltaRequestWithPartitionContext {
    /**
     * session and request must be non-null. equals, hashCode and toString all call methods on
     * them.
     */
    private final int generation;
    private final SessionDescription session;
    private final UpdateSourceDeltaRequest request;

    /**
     * Constructor.
     *
     * @param generation the update source generation
     * @param session the session information
     * @param request the update source delta request
     */
    public UpdateSourceDeltaRequestWithPartitionContext(
        int generation,
        SessionDescription session,
        UpdateSourceDeltaRequest request) {

        this.generation = generation;
        this.session = session;
        this.request = request;
    }

    /**
     *
     * @return the update source generation
     */
    public int getGeneration() {
        return generation;
    }

    /**
     *
     * @return the update source delta request
     */
    public UpdateSourceDeltaRequest getRequest() {
        return request;
    }

    /**
     *
     * @return the session description
     */
    public SessionDescription getSessionDescription() {
        return session;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UpdateSourceDeltaRequestWithPartitionContext that = (UpdateSourceDeltaRequestWithPartitionContext) o;

        // This compares the same three fields that hashCode combines, keeping the two consistent.
        return generation == that.generation && session.equals(that.session) && request.equals(that.request);
    }

    @Override
    public int hashCode() {
        // Overflow in this multiply-and-add wraps silently, which is harmless for a hash.
        int result = generation;
        result = 31 * result + session.hashCode();
        result = 31 * result + request.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // This shows only the session id, not the whole description, and flattens the request's
        // fields. The delta is printed in full via its toString.
        return getClass().getSimpleName()
            + '['
            + generation
            + ", "
            + session.getSessionId()
            + ", "
            + request.getConversationId()
            + ", "
            + request.getTopicPath()
            + ", "
            + request.getDelta()
            + ']';
    }
}
