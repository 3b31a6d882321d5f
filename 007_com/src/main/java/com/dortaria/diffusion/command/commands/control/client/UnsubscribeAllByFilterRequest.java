/*
 * Immutable request pairing a topic selector expression with a session filter, both kept exactly
 * as passed in. equals and hashCode use the same two fields, so equal requests hash alike.
 * getJournableContext exposes the pair for journalling under the keys selector and filter.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Class representing a request to unsubscribe all sessions matching a session filter from topics matching a selector.
 *
 */
@Immutable
public final class UnsubscribeAllByFilterRequest implements Journable {

    private final String selectorExpression;
    private final String sessionFilter;

    /**
     * Class constructor.
     *
     * @param selectorExpression, selector expression
     * @param sessionFilter, session filter
     */
    public UnsubscribeAllByFilterRequest(String selectorExpression, String sessionFilter) {
        this.selectorExpression = selectorExpression;
        this.sessionFilter = sessionFilter;
    }

    public String getSelectorExpression() {
        return selectorExpression;
    }

    public String getSessionFilter() {
        return sessionFilter;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, but equals below dereferences both strings, so both
        // are expected to be set.
        return Objects.hash(selectorExpression, sessionFilter);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The instanceof check also rejects null, returning false before any cast.
        if (!(o instanceof UnsubscribeAllByFilterRequest)) {
            return false;
        }
        final UnsubscribeAllByFilterRequest other = (UnsubscribeAllByFilterRequest) o;
        return selectorExpression.equals(other.selectorExpression)
                && sessionFilter.equals(other.sessionFilter);
    }

    @Override
    public String toString() {
        return String.format("%s[%s, %s]",
            getClass().getSimpleName(),
            selectorExpression,
            sessionFilter);
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // LinkedHashMap keeps insertion order, so the journal sees selector before filter; a
        // capacity of 2 fits the two entries.
        final Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("selector", selectorExpression);
        context.put("filter", sessionFilter);
        return context;
    }
}
