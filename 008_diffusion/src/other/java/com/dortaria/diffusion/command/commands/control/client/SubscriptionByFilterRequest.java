/*
 * Holds a session filter, a topic selector expression and a scope string as one value that can be
 * compared, hashed, printed and journaled. equals and hashCode use all three fields.
 * getJournableContext exposes them under filter, selector and scope in that order. The serialiser
 * in this package writes only the filter and the selector.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to create multiple session/topic subscriptions.
 *
 */
@Immutable
public final class SubscriptionByFilterRequest implements Journable {

    private final String sessionFilter;

    private final String selectorExpression;
    
    /**
     * Not part of the serialised form. SubscriptionByFilterRequestSerialiser always constructs
     * requests with an empty scope.
     */
    private final String scope;

    /**
     * Constructs an instance of {@link SubscriptionByFilterRequest}.
     *
     * @param sessionFilter session selector
     * @param selectorExpression topic selector
     * @param scope the scope (as a string)
     */
    public SubscriptionByFilterRequest(
        String sessionFilter,
        String selectorExpression,
        String scope) {

        this.sessionFilter = sessionFilter;
        this.selectorExpression = selectorExpression;
        this.scope = scope;
    }

    /**
     * @return the session filter
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the selector expression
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
        // Objects.hash tolerates nulls, but equals calls equals on each field of this object, so
        // all three fields must be non-null there.
        return Objects.hash(sessionFilter, selectorExpression, scope);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SubscriptionByFilterRequest)) {
            return false;
        }
        SubscriptionByFilterRequest other = (SubscriptionByFilterRequest) o;
        return
            sessionFilter.equals(other.sessionFilter) &&
            selectorExpression.equals(other.selectorExpression) &&
            scope.equals(other.scope);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s]",
            getClass().getSimpleName(),
            sessionFilter,
            selectorExpression,
            scope);
    }

    @Override
    public Map<String,Object> getJournableContext() {
        Map<String, Object> context = new LinkedHashMap<>(3);
        // The key is filter rather than session filter, the same journal key that
        // UnsubscribeAllByFilterRequest uses for its session filter.
        context.put("filter", sessionFilter);
        context.put("selector", selectorExpression);
        context.put("scope", scope);
        return context;
    }
}
