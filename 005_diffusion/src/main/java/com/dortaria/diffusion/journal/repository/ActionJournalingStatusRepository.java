package com.dortaria.diffusion.journal.repository;

import java.util.Map;

/**
 * An interface defining the requirements for a repository providing
 * journaling status by action name.
 * 
 */
public interface ActionJournalingStatusRepository {
    
    /**
     * Finds the action to journaling status mappings for all actions defined.
     *
     * @return A map of action name to journaling status
     */
    Map<String, Boolean> findAllJournalingStatuses();
}
