package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Request to create a session/topic subscription.
 *
 */
@ThreadSafe
public final class SubscriptionRequest extends AbstractContextInjectable implements Journable {

    private final InternalSessionId sessionId;

    private final String selectorExpression;
    
    private final String scope;

    /**
     * Constructs an instance of {@link SubscriptionRequest}.
     *
     * @param sessionId session's {@link InternalSessionId}
     * @param selectorExpression topic selector
     * @param scope the scope (as a string)
     */
    public SubscriptionRequest(
        InternalSessionId sessionId,
        String selectorExpression,
        String scope) {

        // With no conversation id, null is passed to AbstractContextInjectable.
        this(sessionId, selectorExpression, scope, null);
    }

    /**
     * Constructs an instance of {@link SubscriptionRequest}.
     *
     * @param sessionId session's {@link InternalSessionId}
     * @param selectorExpression topic selector
     * @param scope the scope (as a string)
     * @param cid the request's {@link ConversationId}
     */
    public SubscriptionRequest(
        InternalSessionId sessionId,
        String selectorExpression,
        String scope,
        ConversationId cid) {

        // The conversation id is held by AbstractContextInjectable, not by this class.
        super(cid);
        this.sessionId = sessionId;
        this.selectorExpression = selectorExpression;
        this.scope = scope;
    }

    /**
     * @return the sessionId
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the selectorExpression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    /**
     * @return the scope
     */
    public String getScope() {
        return this.scope;
    }

    @Override
    public int hashCode() {
        // Only these three fields are hashed. This stays consistent with equals because equals
        // also requires every one of them to match.
        return Objects.hash(sessionId, selectorExpression, scope);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The cast below relies on super.equals returning false for objects of any other class.
        // Whatever the superclass compares must also match for two requests to be equal.
        if (!super.equals(o)) {
            return false;
        }
        SubscriptionRequest other = (SubscriptionRequest) o;
        // The session id, selector and scope are dereferenced here, so none of them may be null.
        return
            sessionId.equals(other.sessionId) &&
            selectorExpression.equals(other.selectorExpression) &&
            scope.equals(other.scope);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s]",
            getClass().getSimpleName(),
            sessionId,
            selectorExpression,
            scope);
    }

    @Override
    public Map<String,Object> getJournableContext() {
        // Insertion order fixes the journal order: session, then selector, then scope.
        Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("session", sessionId);
        context.put("selector", selectorExpression);
        context.put("scope", scope);
        return context;
    }
}
