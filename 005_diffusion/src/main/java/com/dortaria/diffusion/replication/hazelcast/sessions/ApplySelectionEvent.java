package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry Processor for applying a selection event to a session.
 */
@Immutable
public final class ApplySelectionEvent
        implements EntryProcessor<SessionToken, SessionData, Boolean> {
    private static final long serialVersionUID = -865987411320240879L;
    private final String scope;
    private final InternalTopicSelector selector;
    private final TopicSelection.Type type;

    /**
     * Constructor.
     *
     * @param scope the scope
     * @param selector topic selector
     * @param type selection type
     */
    public ApplySelectionEvent(
            String scope,
            InternalTopicSelector selector,
            TopicSelection.Type type) {

        this.scope = scope;
        this.selector = selector;
        this.type = type;
    }

    @Override
    public Boolean process(Map.Entry<SessionToken, SessionData> entry) {

        final SessionData sessionData = entry.getValue();

        // A missing value means the session is no longer in the map, so no selection is recorded
        // and false is returned.
        if (sessionData == null) {
            // Too late!
            return false;
        }

        // The scope, selector and type supplied at construction are passed through unchanged to
        // the session's selections.
        sessionData.getSelections().put(scope, selector, type);

        // Writing the mutated value back is what makes Hazelcast keep the change; editing the
        // object alone does not update the stored entry.
        entry.setValue(sessionData);
        return true;
    }

    /**
     * Obtain the scope.
     *
     * @return the scope
     */
    public String getScope() {
        return scope;
    }

    /**
     * Obtain the selector.
     *
     * @return the selector
     */
    public InternalTopicSelector getSelector() {
        return selector;
    }

    /**
     * Obtain the selection type.
     *
     * @return the selection type
     */
    public TopicSelection.Type getSelectionType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Combines the three hashes as 31 * (31 * type + selector) + scope; with hashes 1, 2 and 3
        // that gives 31 * 33 + 3 = 1026.
        return 31 * (31 * type.hashCode() + selector.hashCode()) +
                scope.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof ApplySelectionEvent)) {
            return false;
        }

        final ApplySelectionEvent that = (ApplySelectionEvent) o;

        // All three fields must match, the same ones the hash code uses.
        return type.equals(that.type)
                && scope.equals(that.scope)
                && selector.equals(that.selector);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + scope + ": " + type +
                " " + selector + "]";
    }
}
