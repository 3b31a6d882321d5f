package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to remove all subscriptions for a selector.
 *
 */
@Immutable
public final class UnsubscribeAllControlRequest implements Journable {

    private final String theSelector;

    private final InternalSessionId theSessionId;

    /**
     * Constructs an instance of {@link UnsubscribeAllControlRequest}.
     *
     * @param selector topic selector
     */
    public UnsubscribeAllControlRequest(String selector) {
        // A request built this way has a null session id. equals, hashCode and the journal all
        // tolerate that.
        this(selector, null);
    }

    /**
     * Constructs an instance of {@link UnsubscribeAllControlRequest}.
     *
     * @param selector topic selector
     * @param sessionId session's {@link InternalSessionId}
     */
    public UnsubscribeAllControlRequest(String selector, InternalSessionId sessionId) {
        theSelector = selector;
        theSessionId = sessionId;
    }

    /**
     * @return the selector for which to remove all subscriptions
     */
    public String getSelector() {
        return theSelector;
    }

    /**
     * @return the sessionId
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSelector, theSessionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnsubscribeAllControlRequest)) {
            return false;
        }
        UnsubscribeAllControlRequest other = (UnsubscribeAllControlRequest) obj;
        // The selector must be non-null because it is dereferenced here. The session id is
        // compared null-safely because it may be absent.
        return
            theSelector.equals(other.theSelector) &&
            Objects.equals(theSessionId, other.theSessionId);
    }

    @Override
    public String toString() {
        // The class is final, so the literal class name always matches the runtime class.
        return "UnsubscribeAllControlRequest [Selector=" + theSelector + ", SessionId=" + theSessionId + "]";
    }

    @Override
    public Map<String,Object> getJournableContext() {
        Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("selector", theSelector);
        // With no session id, the "session" key is still present with a null value. LinkedHashMap
        // accepts null values.
        context.put("session", theSessionId);
        return context;
    }
}
