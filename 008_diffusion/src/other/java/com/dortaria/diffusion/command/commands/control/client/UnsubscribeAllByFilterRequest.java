/*
 * Holds a topic selector expression and a session filter as one value that can be compared,
 * hashed, printed and journaled. equals and hashCode both use exactly these two fields.
 * getJournableContext lists them under selector and then filter.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to remove multiple session/topic subscriptions.
 *
 */
@Immutable
public final class UnsubscribeAllByFilterRequest implements Journable {

    private final String selectorExpression;

    private final String sessionFilter;

    /**
     * Constructs an instance of {@link UnsubscribeAllByFilterRequest}.
     *
     * @param selectorExpression topic selector
     * @param sessionFilter session selector
     */
    public UnsubscribeAllByFilterRequest(
        String selectorExpression,
        String sessionFilter) {

        // The parameters come selector first, then filter, which is the reverse of the
        // SubscriptionByFilterRequest constructor. Swapping the arguments still compiles but mixes
        // up the two strings.
        this.selectorExpression = selectorExpression;
        this.sessionFilter = sessionFilter;
    }

    /**
     * @return the selectorExpression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    /**
     * @return the session filter
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, but equals dereferences both fields of this object, so
        // they must be non-null for comparison.
        return Objects.hash(selectorExpression, sessionFilter);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof UnsubscribeAllByFilterRequest)) {
            return false;
        }
        UnsubscribeAllByFilterRequest other = (UnsubscribeAllByFilterRequest) o;
        // The selector is compared first, and the filter is compared only if the selectors match.
        return
            selectorExpression.equals(other.selectorExpression) &&
            sessionFilter.equals(other.sessionFilter);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s]",
            getClass().getSimpleName(),
            selectorExpression,
            sessionFilter);
    }

    @Override
    public Map<String,Object> getJournableContext() {
        // LinkedHashMap keeps insertion order, so the selector entry always comes before the
        // filter entry.
        Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("selector", selectorExpression);
        context.put("filter", sessionFilter);
        return context;
    }
}
