package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Journaler that does nothing. This can be used to ensure that regardless of other settings nothing is journaled. i.e.
 * switch default off.
 * <p>
 * <b>The <code>isJournalerEnabled</code> always returns <code>false</code></b>.
 */
@Immutable
final class ActionJournalerNullImpl implements ActionJournaler {

    static final String NULL_NOOP_TYPE_NAME = "null-noop";

    @Override
    public boolean isJournalerEnabled() {
        // Always false, so the provider logs journaling as off and skips the overview of journaled
        // actions.
        return false;
    }

    @Override
    public boolean isJournalerAndActionJournalingEnabled(int actionId) {
        return false;
    }

    @Override
    public void journal(
            int actionId,
            Map<String, Object> sessionContext,
            Map<String, ?> actionContext,
            Map<String, Object> errorContext) {

        // pass
    }

    @Override
    public String getTypeName() {
        return NULL_NOOP_TYPE_NAME;
    }

    @Override
    public Map<String, Object> formatJournableProperties(SessionProperties sessionProperties) {
        // Null means formatting is not required, as the interface documents, so callers must
        // handle a null session context.
        return null;
    }

    @Override
    public String getJournalingEnabledActionName(int actionId) {
        // Null is the interface's "not found" result, and is returned for every id.
        return null;
    }

}
