package com.dortaria.diffusion.journal;

import java.util.Map;

/**
 * Implemented by a session or command that supplies its own context for
 * the action journal.
 */
public interface Journable {

    /**
     * @return the context to record in the journal
     */
    Map<String, Object> getJournableContext();
}
