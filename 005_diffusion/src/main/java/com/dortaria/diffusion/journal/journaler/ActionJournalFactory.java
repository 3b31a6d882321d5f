package com.dortaria.diffusion.journal.journaler;

import com.dortaria.diffusion.journal.registry.JournableActionRegistry;

import java.util.List;

/**
 * Creates the specific action journaler.
 */
public interface ActionJournalFactory {

    /**
     * Creates a journaler.
     *
     * @param journableActionRegistry the registry of journaling enabled actions
     * @param journalerEnabled whether journaling is enabled
     * @param journalerType the type name of the journaler
     * @param sessionProperties the session properties to journal
     * @return the journaler
     */
    ActionJournaler createJournaler(
            JournableActionRegistry journableActionRegistry,
            boolean journalerEnabled,
            String journalerType,
            List<String> sessionProperties);

}
