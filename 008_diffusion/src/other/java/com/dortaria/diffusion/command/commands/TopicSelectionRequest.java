/*
 * An immutable request that pairs a topic selector with a selection scope, where an empty scope
 * means the default scope. Both fields feed equality, hashing, the text form and the journal
 * context.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Command used to express interest in topics.
 *
 */
@Immutable
public final class TopicSelectionRequest implements Journable {

    private final String theTopicSelector;
    private final String theScope;

    /**
     * Constructor.
     *
     * @param topicSelector the topic selector
     * @param scope the selection scope, empty for the default scope
     */
    public TopicSelectionRequest(String topicSelector, String scope) {
        theTopicSelector = topicSelector;
        theScope = scope;
    }

    /**
     * Get the topic selector.
     *
     * @return selector
     */
    public String getTopicSelector() {
        return theTopicSelector;
    }

    /**
     * Get selection scope.
     *
     * @return scope
     */
    public String getScope() {
        return theScope;
    }

    @Override
    public int hashCode() {
        // Uses both fields, matching equals, so two requests with the same selector but different
        // scopes hash as distinct keys.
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
        TopicSelectionRequest other = (TopicSelectionRequest) obj;
        // Both fields must be non-null here, because their equals methods are called directly.
        return
            theTopicSelector.equals(other.theTopicSelector) &&
            theScope.equals(other.theScope);
    }

    @Override
    public String toString() {
        StringBuilder sb =
            new StringBuilder("TopicSelectionRequest [TopicSelector=" + theTopicSelector + ", Selection Scope=");

        // An empty scope is printed as "$default"; for example, selector "a" with scope "" prints
        // "TopicSelectionRequest [TopicSelector=a, Selection Scope=$default]".
        if ("".equals(theScope)) {
            sb.append("$default");
        } else {
            sb.append(theScope);
        }

        sb.append(']');
        return sb.toString();
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A LinkedHashMap keeps "selector" ahead of "scope" when the context is iterated.
        final Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("selector", theTopicSelector);
        context.put("scope", theScope);
        return context;
    }
}
