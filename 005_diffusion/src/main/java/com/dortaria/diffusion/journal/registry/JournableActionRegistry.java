package com.dortaria.diffusion.journal.registry;

import java.util.Collection;

/**
 * Exposes services for determining whether journaling is enabled for an action.
 * 
 */
public interface JournableActionRegistry {

    /**
     * Returns <code>true</code> if journaling is enabled for an action <code>false</code> otherwise.
     *
     * @param actionId
     *            the action id
     * @return <code>true</code> if journaling is enabled <code>false</code> otherwise.
     */
    boolean isActionJournalingEnabled(int actionId);
    
    /**
     * Returns the name of the action if journaling is enabled for it <code>null</code> otherwise.
     *
     * @param actionId
     *            the action id to check journaling status
     * @return the action name if enabled for journaling <code>null</code> otherwise.
     */
    String getJournalingEnabledActionName(int actionId);
    
    /**
     * Returns all journaling enabled action names
     * 
     * @return The sorted collection of enabled action names
     */
    Collection<String> getAllJournalingEnabledActionNames();
}
