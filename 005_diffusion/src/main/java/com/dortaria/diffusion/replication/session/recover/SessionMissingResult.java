package com.dortaria.diffusion.replication.session.recover;

import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;

import net.jcip.annotations.Immutable;

/**
 * Singleton for the case when the session data no longer exists in the cluster.
 *
 */
@Immutable
public enum SessionMissingResult implements SessionRecoveryResult {
    /**
     * The single instance.
     */
    INSTANCE;

    @Override
    public boolean isSessionMissing() {
        // Always true, so callers must check it before calling getSelections.
        return true;
    }

    @Override
    public ScopedTopicSelections getSelections() {
        // Throws instead of returning empty selections, so an unchecked call fails at once.
        throw new IllegalStateException("The session is missing");
    }
}
