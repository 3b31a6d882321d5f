package com.dortaria.diffusion.journal.session.impl;

import com.dortaria.diffusion.journal.session.SessionContextExtractor;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A base class for {@link SessionContextExtractor} implementations.
 * If the session is null, {@code Collections.emptyMap()} is returned,
 * otherwise extraction is delegated to the child class.
 *
 * @param <S> the session type
 */
@Immutable
/* package */ abstract class AbstractSessionContextExtractorImpl<S>
    implements SessionContextExtractor<S> {

    /**
     * Final so the null check cannot be bypassed: subclasses only ever receive a non-null session
     * through doApply.
     */
    @Override
    public final Map<String, Object> apply(Integer actionId, S session) {
        // A null session yields an empty map rather than null, and the action id is not consulted
        // in that case.
        if (session == null) {
            return Collections.emptyMap();
        } else {
            return doApply(actionId, session);
        }
    }

    /**
     * Returns a map from the provided session.
     *
     * @param actionId the id corresponding to the action details
     * @param session the session context of this action (never {@code null})
     * @return a map comprising the journal record context
     */
    protected abstract Map<String, Object> doApply(Integer actionId, S session);
}
