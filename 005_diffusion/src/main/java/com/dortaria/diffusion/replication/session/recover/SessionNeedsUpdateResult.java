package com.dortaria.diffusion.replication.session.recover;

import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;

import net.jcip.annotations.Immutable;

/**
 * Implementation for the case when the session data still exists in the cluster
 * but needs to be updated with the new cluster member instance.
 *
 */
@Immutable
public final class SessionNeedsUpdateResult implements SessionRecoveryResult {

    private final ScopedTopicSelections selections;

    /**
     * Constructor.
     *
     * @param selections The selections to recover.
     */
    public SessionNeedsUpdateResult(ScopedTopicSelections selections) {
        // Selections must not be null, since equals and hashCode dereference them.
        this.selections = selections;
    }

    @Override
    public boolean isSessionMissing() {
        return false;
    }

    @Override
    public ScopedTopicSelections getSelections() {
        return selections;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, which keeps equality symmetric.
        // Only another SessionNeedsUpdateResult with equal selections matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SessionNeedsUpdateResult that = (SessionNeedsUpdateResult) o;
        return selections.equals(that.selections);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so equal results share a hash code.
        return selections.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[selections=" + selections + "]";
    }
}
