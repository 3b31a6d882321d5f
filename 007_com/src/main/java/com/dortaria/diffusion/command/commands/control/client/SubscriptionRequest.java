package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Class representing a subscription request for a specified session.
 *
 */
@ThreadSafe
public final class SubscriptionRequest extends AbstractContextInjectable implements Journable {

    private final InternalSessionId sessionId;
    private final String selectorExpression;
    private final String scope;

    /**
     * Class constructor.
     *
     * @param sessionId, session for which subscription is requested
     * @param selectorExpression, selector for which subscription is requested
     * @param scope, scope
     */
    public SubscriptionRequest(
            InternalSessionId sessionId, String selectorExpression, String scope) {
        // The conversation id is passed as null when the request is not tied to a conversation.
        this(sessionId, selectorExpression, scope, null);
    }

    /**
     * Class constructor.
     *
     * @param sessionId, session for which subscription is requested
     * @param selectorExpression, selector for which subscription is requested
     * @param scope, scope
     * @param cid, conversation id
     */
    public SubscriptionRequest(
            InternalSessionId sessionId, String selectorExpression, String scope, ConversationId cid) {
        // The conversation id is handed to the superclass and is not stored in this class.
        super(cid);

        this.sessionId = sessionId;
        this.selectorExpression = selectorExpression;
        this.scope = scope;
    }

    public InternalSessionId getSessionId() {
        return sessionId;
    }

    public String getSelectorExpression() {
        return selectorExpression;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public int hashCode() {
        // The hash covers only the three fields held here and not the conversation id, so requests
        // that differ only by conversation id hash the same.
        return Objects.hash(sessionId, selectorExpression, scope);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The superclass comparison decides whether the argument is a matching request. The cast
        // below depends on it returning false for any other type.
        if (!super.equals(o)) {
            return false;
        }
        final SubscriptionRequest other = (SubscriptionRequest) o;
        // These fields are dereferenced directly, so the instances being compared need a non-null
        // session, selector and scope.
        return sessionId.equals(other.sessionId)
                && selectorExpression.equals(other.selectorExpression)
                && scope.equals(other.scope);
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
    public Map<String, Object> getJournableContext() {
        // A LinkedHashMap keeps journal entries in the order session, selector, scope.
        final Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("session", sessionId);
        context.put("selector", selectorExpression);
        context.put("scope", scope);
        return context;
    }
}
