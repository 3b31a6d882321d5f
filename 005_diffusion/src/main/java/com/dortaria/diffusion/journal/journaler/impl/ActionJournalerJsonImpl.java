package com.dortaria.diffusion.journal.journaler.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A simple implementation of the {@link ActionJournaler} that just journals the
 * context out in JSON format. It essentially logs the JSON data out at trace
 * level.
 * <p>
 * That is, it uses the same format as simple, but encoded into a string JSON
 * value.
 */
@Immutable
final class ActionJournalerJsonImpl extends AbstractActionJournalerImpl {

    /**
     * Lower-case so it matches the factory lookup. The provider also uses this name as its default
     * formatter.
     */
    static final String JSON_TYPE_NAME = "json";

    private static final Logger LOG = I18nLogger.getLogger(ActionJournalerJsonImpl.class);

    /**
     * One mapper is reused for every entry. Jackson's ObjectMapper can be shared across threads
     * for writing once it is configured.
     */
    private final ObjectMapper objectMapper;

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
        return createJournaler(
                journableActionRegistry,
                journalerEnabled,
                journalSessionProperties,
                new ObjectMapper());
    }

    /**
     * Lets a caller pass a mapper set up for its context value types. Otherwise the plain default
     * mapper is used.
     */
    public static ActionJournaler createJournaler(
            JournableActionRegistry journableActionRegistry,
            boolean journalerEnabled,
            List<String> journalSessionProperties,
            ObjectMapper objectMapper) {
        return new ActionJournalerJsonImpl(
                journableActionRegistry,
                journalerEnabled,
                journalSessionProperties,
                objectMapper);
    }

    private ActionJournalerJsonImpl(
            JournableActionRegistry journableActionRegistry,
            boolean journalerEnabled,
            List<String> journalSessionProperties,
            ObjectMapper objectMapper) {
        super(journableActionRegistry, journalerEnabled, journalSessionProperties);
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doJournal(Map<String, Object> context) {
        try {
            // The check comes before serialising, so a context is turned into JSON only when the
            // entry will actually be written.
            if (LOG.isTraceEnabled()) {
                LOG.trace("JOURNAL_JOURNALER_JOURNAL", objectMapper.writeValueAsString(context));
            }
        } catch (JsonProcessingException e) {
            LOG.warn("Failed to transform data", e);
        }
    }

    @Override
    public String getTypeName() {
        return JSON_TYPE_NAME;
    }

}
