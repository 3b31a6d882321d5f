/*
 * Immutable request to unsubscribe from topics matching a selector, optionally limited to one
 * session. The one-argument constructor passes a null session to the two-argument one, so the
 * session id is null whenever none is given. equals, hashCode and the journal context all use the
 * same two fields.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Class representing a request to unsubscribe from all topics matching a selector, optionally for a given session.
 *
 */
@Immutable
public final class UnsubscribeAllControlRequest implements Journable {

    private final String theSelector;
    private final InternalSessionId theSessionId;

    /**
     * Class constructor.
     *
     * @param selector the topic selector expression.
     */
    public UnsubscribeAllControlRequest(String selector) {
        this(selector, null);
    }

    /**
     * Class constructor.
     *
     * @param selector the topic selector expression.
     * @param sessionId the session, may be null.
     */
    public UnsubscribeAllControlRequest(String selector, InternalSessionId sessionId) {
        this.theSelector = selector;
        this.theSessionId = sessionId;
    }

    public String getSelector() {
        return theSelector;
    }

    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates the null session left by the one-argument constructor.
        return Objects.hash(theSelector, theSessionId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnsubscribeAllControlRequest)) {
            return false;
        }
        final UnsubscribeAllControlRequest other = (UnsubscribeAllControlRequest) obj;
        // The selector is dereferenced and so must be non-null, while the session goes through
        // Objects.equals, so two requests with null sessions are equal when their selectors match.
        return theSelector.equals(other.theSelector)
            && Objects.equals(theSessionId, other.theSessionId);
    }

    @Override
    public String toString() {
        return "UnsubscribeAllControlRequest [Selector=" + theSelector + ", SessionId=" + theSessionId
                + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The session entry is written even when it is null, which LinkedHashMap allows; insertion
        // order puts selector first.
        final Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("selector", theSelector);
        context.put("session", theSessionId);
        return context;
    }

}
