package com.dortaria.diffusion.replication.session.recover;

import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;

/**
 * Result of a session recover query.
 *
 */
public interface SessionRecoveryResult {

    /**
     * Returns true if the session being recovered no longer exists.
     */
    boolean isSessionMissing();

    /**
     * The {@link ScopedTopicSelections} the client had prior to failing over.
     * Not available when {@link #isSessionMissing()} is true.
     */
    ScopedTopicSelections getSelections();
}
