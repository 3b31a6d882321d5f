package com.dortaria.diffusion.journal.journaler;

import com.dortaria.diffusion.clients.properties.SessionProperties;

import java.util.Map;

/**
 * The action journaler handles the output of the contextual parameters from
 * an action.
 * <p>
 * The destination of the journaled action depends on the implementing class.
 */
public interface ActionJournaler {

    /**
     * Checks if this journaler is enabled. i.e. is journaling turned on.
     *
     * @return <code>true</code> is the journaler is enabled
     */
    boolean isJournalerEnabled();

    /**
     * Checks if this journaler and if the action journaling is enabled.
     *
     * @param actionId action id
     * @return <code>true</code> if this journaler and action journaling is enabled
     */
    boolean isJournalerAndActionJournalingEnabled(int actionId);

    /**
     * Journals the parameters.
     *
     * @param actionId the id of the action
     * @param sessionContext session context e.g. the principal
     * @param actionContext the part of the action that describes what has happened
     * @param errorContext error context only present if there was a error handling the action
     */
    void journal(
            int actionId,
            Map<String, Object> sessionContext,
            Map<String, ?> actionContext,
            Map<String, Object> errorContext);

    /**
     * Gets the type associated with this action journaler.
     *
     * @return type name
     */
    String getTypeName();

    /**
     * Formats the {@link SessionProperties} to the journables. This is then added to the
     * {@link #journal(int, Map, Map, Map)} as the session context.
     *
     * @param sessionProperties the session properties
     * @return formatted journable properties, or <code>null</code> if formatting not required
     */
    Map<String, Object> formatJournableProperties(SessionProperties sessionProperties);

    /**
     * Get the action name for the action id.
     *
     * @param actionId the id of the action
     * @return the name of the action or <code>null</code> is not found
     */
    String getJournalingEnabledActionName(int actionId);
}
