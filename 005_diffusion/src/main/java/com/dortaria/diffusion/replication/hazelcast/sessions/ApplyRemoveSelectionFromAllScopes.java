/*
 * Hazelcast entry processor that runs against one session's map entry and removes a topic selector
 * from every scope of that session's selections, then stores the changed session data back. It
 * returns false when the entry holds no session and true otherwise. Equality and hash code depend
 * only on the selector, so two processors built from equal selectors compare equal.
 */
package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry Processor for removing a selection from all scopes in the session.
 */
@Immutable
public final class ApplyRemoveSelectionFromAllScopes
        implements EntryProcessor<SessionToken, SessionData, Boolean> {
    private static final long serialVersionUID = -865987411320240879L;
    private final transient InternalTopicSelector selector;

    /**
     * Constructor.
     *
     * @param selector topic selector
     */
    public ApplyRemoveSelectionFromAllScopes(InternalTopicSelector selector) {
        this.selector = selector;
    }

    @Override
    public Boolean process(
        Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();
        // A null value means no session is stored under this token, so nothing is changed and
        // false tells the caller.
        if (sessionData == null) {
            // Too late!
            return false;
        }

        sessionData.getSelections().removeFromAllScopes(selector);

        // The session data was changed in place, and Hazelcast applies an entry processor's change
        // to the map only through setValue.
        entry.setValue(sessionData);
        return true;
    }

    /**
     * Obtain the selector.
     *
     * @return the selector
     */
    public InternalTopicSelector getSelector() {
        return selector;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which also compares the selector alone.
        return selector.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o ||
                o instanceof ApplyRemoveSelectionFromAllScopes
                        && selector
                        .equals(((ApplyRemoveSelectionFromAllScopes) o).selector);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + selector + "]";
    }
}
