package com.dortaria.diffusion.journal.session.impl;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link SessionContextExtractor} with a fall back option, for use when
 * a session may or may not implement the {@link Journable} interface.
 * <p>
 * If the session is journable, its journable context is extracted. If the
 * session does not implement {@link Journable}, the fallback
 * {@link SessionContextExtractor} is applied. The fallback extractor defaults
 * to {@link ToStringSessionContextExtractorImpl}.
 * <p>
 * Actions for which journaling is not enabled yield an empty context.
 *
 * @param <S> the session type
 */
@Immutable
public final class JournableSessionContextExtractorWithFallbackImpl<S>
                                 extends AbstractSessionContextExtractorImpl<S> {

    /**
     * Consulted before the session type, so disabled actions never reach either extraction path.
     */
    private final JournableActionRegistry journableActionRegistry;
    private final SessionContextExtractor<S> fallbackExtractor;

    /**
     * Returns a new {@link SessionContextExtractor} that extracts context
     * from a session if it implements the {@link Journable} interface,
     * or delegating to the {@link ToStringSessionContextExtractorImpl}.
     * @param journableActionRegistry used to screen out actions that
     *   have not been configured in the journal
     * @param <S> the session type
     * @return an extractor
     */
    public static <S> SessionContextExtractor<S> createSessionExtractor(
            JournableActionRegistry journableActionRegistry) {
        // The no-fallback variant always pairs the registry with a new
        // ToStringSessionContextExtractorImpl.
        return createSessionExtractor(journableActionRegistry,
            new ToStringSessionContextExtractorImpl<>());
    }

    /**
     * Returns a new {@link SessionContextExtractor} that extracts a
     * context from a session if it implements the {@link Journable}
     * interface, or delegating to the provided fallback.
     * @param journableActionRegistry used to screen out actions that
     *   have not been configured in the journal
     * @param <S> the session type
     * @param fallbackExtractor for non-journable sessions
     * @return an extractor
     */
    public static <S> SessionContextExtractor<S> createSessionExtractor(
        JournableActionRegistry journableActionRegistry,
        SessionContextExtractor<S> fallbackExtractor) {
        return new JournableSessionContextExtractorWithFallbackImpl<>(
            journableActionRegistry, fallbackExtractor);
    }

    /**
     * Private so that instances are only built through the createSessionExtractor factories;
     * neither argument is checked for null here.
     */
    private JournableSessionContextExtractorWithFallbackImpl(
        JournableActionRegistry journableActionRegistry,
        SessionContextExtractor<S> fallbackExtractor) {
        this.journableActionRegistry = journableActionRegistry;
        this.fallbackExtractor = fallbackExtractor;
    }

    @Override
    public Map<String, Object> doApply(Integer actionId, S session) {
        // The registry check comes first, so a disabled action yields an empty map even for a
        // Journable session, and the fallback is never invoked for it.
        if (!journableActionRegistry.isActionJournalingEnabled(actionId)) {
            return Collections.emptyMap();
        } else if (session instanceof Journable) {
            final Journable journableSession = (Journable)session;
            // The session's own context map is returned as is; this method does not build or copy
            // a map.
            return journableSession.getJournableContext();
        } else {
            // The session is never null here, so the fallback's own null handling does not come
            // into play; it receives the same action id.
            return fallbackExtractor.apply(actionId, session);
        }
    }

    /**
     * Package-private accessor exposing which fallback was configured.
     */
    SessionContextExtractor<S> getFallbackExtractor() {
        return fallbackExtractor;
    }

}
