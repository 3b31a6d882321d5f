/*
 * Request that carries a session ID plus the set of detail types the caller wants returned. The
 * set is held behind a read-only wrapper and is added to the base class's equals, hashCode and
 * string form.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request to get details about a given session.
 */
@Immutable
public final class GetSessionDetailsRequest extends AbstractSessionIdRequest {

    private final Set<SessionDetails.DetailType> theTypes;

    /**
     * Constructor.
     *
     * @param sessionId
     *            the session ID
     * @param types
     *            details to return
     */
    public GetSessionDetailsRequest(InternalSessionId sessionId, Set<SessionDetails.DetailType> types) {
        super(sessionId);
        // Collections.unmodifiableSet wraps the set without copying it, so later changes to the
        // caller's set still show through this request. A null set throws NullPointerException
        // here.
        this.theTypes = Collections.unmodifiableSet(types);
    }

    /**
     * @return the types
     */
    public Set<SessionDetails.DetailType> getTypes() {
        return this.theTypes;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The base hash is multiplied by 31 and the set's hash added. Set.hashCode sums its
        // element hashes, so element order has no effect.
        result = (result * 31) + this.theTypes.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // The cast depends on super.equals returning true only for another
        // GetSessionDetailsRequest.
        final GetSessionDetailsRequest other = (GetSessionDetailsRequest)o;
        // Set equality ignores order, so {A, B} equals {B, A}.
        return this.theTypes.equals(other.theTypes);
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        result.append(", ").append(this.theTypes);
    }
}
