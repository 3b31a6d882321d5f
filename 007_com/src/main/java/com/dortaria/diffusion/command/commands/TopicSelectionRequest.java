/*
 * Immutable journable command holding a topic selector string and a selection scope string. equals
 * and hashCode both cover the two fields. toString shows an empty scope as "$default", and
 * getJournableContext exposes the pair under the keys "selector" and "scope".
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Command to select topics.
 */
@Immutable
public final class TopicSelectionRequest implements Journable {

    /** The Selector. */
    private final String theTopicSelector;
    /** The Selection Scope. */
    private final String theScope;

    /**
     * Constructor.
     *
     * @param topicSelector The Topic Selector.
     * @param scope The Selection Scope.
     */
    public TopicSelectionRequest(
        String topicSelector,
        String scope) {

        // Both values are stored as given, with no null or format checks.
        theTopicSelector = topicSelector;
        theScope = scope;
    }

    /**
     * @return The Topic Selector.
     */
    public String getTopicSelector() {
        return theTopicSelector;
    }

    /**
     * @return The Selection Scope. An empty string means default scope.
     */
    public String getScope() {
        return theScope;
    }

    @Override
    public int hashCode() {
        // Combines both fields, so two requests that are equal under equals produce the same hash.
        return Objects.hash(theTopicSelector, theScope);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopicSelectionRequest)) {
            return false;
        }
        final TopicSelectionRequest other = (TopicSelectionRequest) obj;
        // Calls equals on this object's own fields directly, so both fields must be non-null here.
        return theTopicSelector.equals(other.theTopicSelector) &&
            theScope.equals(other.theScope);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(
            "TopicSelectionRequest [TopicSelector=");
        sb.append(theTopicSelector);
        sb.append(", Selection Scope=");
        // The literal-first comparison keeps a null scope from throwing, and only an exactly empty
        // scope is rewritten. For example, scope "" ends the string with "Selection
        // Scope=$default]".
        if ("".equals(theScope)) {
            sb.append("$default");
        }
        else {
            sb.append(theScope);
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // LinkedHashMap keeps insertion order, so the journal sees selector before scope, and a
        // capacity of 2 fits the two entries.
        Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("selector", theTopicSelector);
        context.put("scope", theScope);
        return context;
    }

}
