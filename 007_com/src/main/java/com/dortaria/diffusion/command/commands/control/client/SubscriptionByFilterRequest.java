/*
 * Immutable journable request asking that sessions matching a session filter be subscribed to
 * topics matching a selector expression within a selection scope. The three strings travel
 * together through equals, hashCode, toString and the journal context, which uses the keys
 * "filter", "selector" and "scope" in that order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Subscription request for sessions identified by a session filter.
 */
@Immutable
public final class SubscriptionByFilterRequest implements Journable {

    /** The Session filter. */
    private final String sessionFilter;
    /** The Topic selector. */
    private final String selectorExpression;
    /** The Selection Scope. */
    private final String scope;

    /**
     * Constructor.
     *
     * @param sessionFilter     Session filter.
     * @param selectorExpression Topic Selector.
     * @param scope                The Selection Scope.
     */
    public SubscriptionByFilterRequest(
        String sessionFilter,
        String selectorExpression,
        String scope) {

        // All three values are stored as given, with no validation of the filter or selector
        // syntax.
        this.sessionFilter = sessionFilter;
        this.selectorExpression = selectorExpression;
        this.scope = scope;
    }

    /**
     * @return The session filter.
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return The Topic Selector.
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    /**
     * @return The Selection Scope.
     */
    public String getScope() {
        return scope;
    }

    @Override
    public int hashCode() {
        // Hashes all three fields, the same fields equals compares, so equal requests hash alike.
        return Objects.hash(sessionFilter, selectorExpression, scope);
    }

    @Override
    public boolean equals(
        Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SubscriptionByFilterRequest)) {
            return false;
        }
        final SubscriptionByFilterRequest other =
            (SubscriptionByFilterRequest) o;
        // Calls equals on this object's own fields directly, so all three must be non-null;
        // evaluation stops at the first field that differs.
        return sessionFilter.equals(other.sessionFilter) &&
            selectorExpression.equals(other.selectorExpression) &&
            scope.equals(other.scope);
    }

    @Override
    public String toString() {
        // For session filter "f", selector "s" and scope "x" this yields
        // "SubscriptionByFilterRequest[f, s, x]"; a null field prints as "null".
        return String.format(
            "%s[%s, %s, %s]", getClass().getSimpleName(), sessionFilter,
            selectorExpression, scope);
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // LinkedHashMap keeps the key order filter, selector, scope for the journal, and a
        // capacity of 3 fits the three entries.
        Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("filter", sessionFilter);
        context.put("selector", selectorExpression);
        context.put("scope", scope);
        return context;
    }

}
