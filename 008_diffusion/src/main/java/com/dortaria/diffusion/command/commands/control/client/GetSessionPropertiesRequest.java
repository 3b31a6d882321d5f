/*
 * Carries a session ID, which the base class holds, plus a set of property names the caller wants
 * read for that session. The names are stored as the result of ImmutableSet.from. They are folded
 * into the base class's hash, equality, string form and journal context. Two requests are equal
 * only if both their session parts and their name sets match.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request object for obtaining session properties.
 */
@Immutable
public final class GetSessionPropertiesRequest extends AbstractSessionIdRequest {

    /**
     * Wrapped by ImmutableSet.from, so the getter hands out that set rather than the caller's
     * original.
     */
    private final Set<String> theRequiredProperties;

    /**
     * @param sessionId the internal session id
     * @param requiredProperties set of properties required
     */
    public GetSessionPropertiesRequest(
            InternalSessionId sessionId,
            Set<String> requiredProperties) {
        super(sessionId);
        theRequiredProperties = ImmutableSet.from(requiredProperties);
    }

    /**
     * @return set of properties required
     */
    public Set<String> getRequiredProperties() {
        return theRequiredProperties;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Standard 31-multiplier combine, so the same names for a different session normally give
        // a different hash.
        result = result * 31 + theRequiredProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        // This cast assumes super.equals has returned false for anything that is not a
        // GetSessionPropertiesRequest. Otherwise a foreign type would throw ClassCastException
        // here.
        GetSessionPropertiesRequest other = (GetSessionPropertiesRequest) o;

        return theRequiredProperties.equals(other.theRequiredProperties);
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        result.append(", ")
            .append(theRequiredProperties);
    }

    @Override
    public Map<String, Object> getJournableContext() {
        Map<String, Object> context = super.getJournableContext();
        // This put relies on the map from super.getJournableContext being mutable.
        context.put("properties", theRequiredProperties); // NON-NLS
        return context;
    }
}
