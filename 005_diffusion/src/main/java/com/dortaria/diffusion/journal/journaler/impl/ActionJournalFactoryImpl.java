/*
 * Picks the ActionJournaler implementation from an enabled flag and a type name, defaulting to the
 * simple logging journaler.
 */
package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.journal.journaler.ActionJournalFactory;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Creates the correct journaler based on the type.
 */
@Immutable
final class ActionJournalFactoryImpl implements ActionJournalFactory {

    @Override
    public ActionJournaler createJournaler(
            JournableActionRegistry journableActionRegistry,
            boolean journalerEnabled,
            String journalerType,
            List<String> sessionProperties) {
        // A disabled journal wins over any type, so even "json" yields the no-op journaler.
        if (!journalerEnabled) {
            return new ActionJournalerNullImpl();
        }
        // A null type skips the switch, which would otherwise throw on toLowerCase.
        if (journalerType == null) {
            return ActionJournalSimpleImpl.createJournaler(journableActionRegistry, journalerEnabled, sessionProperties);
        }
        // Matching is case-insensitive: "JSON" lowercases to "json" and selects the JSON
        // journaler.
        switch (journalerType.toLowerCase()) {
        case ActionJournalerNullImpl.NULL_NOOP_TYPE_NAME:
            return new ActionJournalerNullImpl();
        case ActionJournalerJsonImpl.JSON_TYPE_NAME:
            return ActionJournalerJsonImpl.createJournaler(journableActionRegistry, journalerEnabled, sessionProperties);
        case ActionJournalSimpleImpl.SIMPLE_TYPE_NAME:
        // Any unrecognised type, for example "xml", falls through to the simple journaler rather
        // than failing.
        default:
            return ActionJournalSimpleImpl.createJournaler(journableActionRegistry, journalerEnabled, sessionProperties);
        }
    }
}
