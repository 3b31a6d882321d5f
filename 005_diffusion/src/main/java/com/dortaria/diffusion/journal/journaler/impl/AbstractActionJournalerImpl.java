package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.journal.session.impl.SessionPropertiesFormatter;
import com.dortaria.diffusion.time.SystemTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A basic implementation of the {@link ActionJournaler}.
 * <p>
 * An action journaler has a flag if the journaler is enabled. This is regardless if there are any actions enabled to
 * be journaled.
 *
 * @see ActionJournaler#isJournalerEnabled()
 */
@Immutable
abstract class AbstractActionJournalerImpl implements ActionJournaler {

    private final JournableActionRegistry journableActionRegistry;
    private final boolean journalerEnabled;
    private final SessionPropertiesFormatter sessionPropertiesFormatter;

    /**
     * Protected constructor.
     *
     * @param journableActionRegistry the registry of journaling enabled actions
     * @param journalerEnabled whether the journaler is enabled
     * @param propertiesList the session properties to journal
     */
    protected AbstractActionJournalerImpl(
            JournableActionRegistry journableActionRegistry,
            boolean journalerEnabled,
            List<String> propertiesList) {

        this.journableActionRegistry = journableActionRegistry;
        this.journalerEnabled = journalerEnabled;
        // The formatter is built once per journaler from the property list given at construction.
        this.sessionPropertiesFormatter = new SessionPropertiesFormatter(propertiesList);
    }

    /**
     * {@inheritDoc}
     * <b>This should not be overridden.</b>
     */
    @Override
    public final boolean isJournalerEnabled() {
        return journalerEnabled;
    }

    /**
     * {@inheritDoc}
     * <b>This should not be overridden.</b>
     */
    @Override
    public final boolean isJournalerAndActionJournalingEnabled(int actionId) {
        // Short-circuits, so the registry is not consulted while the journaler is off.
        return isJournalerEnabled() && journableActionRegistry.isActionJournalingEnabled(actionId);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This will only journal if the {@link #isJournalerAndActionJournalingEnabled(int)} returns <code>true</code>.
     * <b>This should not be overridden.</b>
     */
    @Override
    public final void journal(
            int actionId,
            Map<String, Object> sessionContext,
            Map<String, ?> actionContext,
            Map<String, Object> errorContext) {
        // Disabled actions are dropped silently, so doJournal only ever sees journaled actions of
        // an enabled journaler.
        if (isJournalerAndActionJournalingEnabled(actionId)) {
            journalInternal(
                    journableActionRegistry.getJournalingEnabledActionName(actionId),
                    sessionContext,
                    actionContext,
                    errorContext);
        }
    }

    private void journalInternal(
            String name,
            Map<String, Object> sessionContext,
            Map<String, ?> actionContext,
            Map<String, Object> errorContext) {
        Map<String, Object> context = new HashMap<>();
        // The time is taken when the entry is built, not when the action itself happened.
        context.put("timestamp", SystemTime.currentTimeMillis());
        context.put("action", name);
        // A null session or action context is stored as a null value. HashMap allows this, and
        // formatters must handle it.
        context.put("session", sessionContext);
        context.put("context", actionContext);
        // Only a null errorContext counts as success. An empty but non-null map still gives
        // success=false and adds an "error" entry.
        context.put("success", errorContext == null);
        if (errorContext != null) {
            context.put("error", errorContext);
        }
        doJournal(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Map<String, Object> formatJournableProperties(SessionProperties sessionProperties) {
        // The cast is unchecked: the types of the entries are not verified here, so a mismatch
        // only shows where the entries are read.
        return (Map<String, Object>) sessionPropertiesFormatter.formatJournableProperties(sessionProperties);
    }

    /**
     * Unlike journal and the enable checks, this method is not final, so a subclass may answer
     * differently from the registry.
     */
    @Override
    public String getJournalingEnabledActionName(int actionId) {
        return journableActionRegistry.getJournalingEnabledActionName(actionId);
    }

    /**
     * Do the journaling.  This will only be called if the journaling is enabled.
     *
     * @param context the context to journal
     */
    protected abstract void doJournal(Map<String, Object> context);

}
