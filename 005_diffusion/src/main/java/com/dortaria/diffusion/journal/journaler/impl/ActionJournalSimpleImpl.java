package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A basic journaler that, if journaling is enabled, just prints out to
 * an slf4j log at trace level.
 * <p>
 * The data printed out is a map with the entries:
 *
 * <pre>
 * timestamp, action, session, context, success, and error (only on failure)
 * </pre>
 */
@Immutable
final class ActionJournalSimpleImpl extends AbstractActionJournalerImpl {

    /**
     * Lower-case so it matches the factory's lower-cased type lookup.
     */
    static final String SIMPLE_TYPE_NAME = "simple";

    private static final Logger LOG = I18nLogger.getLogger(ActionJournalSimpleImpl.class);

    /**
     * Creates the journaler.
     *
     * @param journableActionRegistry the registry of journaling enabled actions
     * @param journalerEnabled whether the journaler is enabled
     * @param journalSessionProperties the session properties to journal
     * @return the journaler
     */
    public static ActionJournaler createJournaler(
            JournableActionRegistry journableActionRegistry,
            boolean journalerEnabled,
            List<String> journalSessionProperties) {
        return new ActionJournalSimpleImpl(journableActionRegistry, journalerEnabled, journalSessionProperties);
    }

    /**
     * Private, so instances are made only through createJournaler.
     */
    private ActionJournalSimpleImpl(
            JournableActionRegistry journableActionRegistry,
            boolean journalerEnabled,
            List<String> journalSessionProperties) {
        super(journableActionRegistry, journalerEnabled, journalSessionProperties);
    }

    @Override
    protected void doJournal(Map<String, Object> context) {
        // Nothing is written unless trace logging is on, even when journaling is enabled. The map
        // is only turned into text if the entry is logged.
        if (LOG.isTraceEnabled()) {
            // The JSON journaler uses the same message key, so both formats share one log message.
            // Only the argument differs: a map here, a JSON string there.
            LOG.trace("JOURNAL_JOURNALER_JOURNAL", context);
        }
    }

    @Override
    public String getTypeName() {
        return SIMPLE_TYPE_NAME;
    }

}
