package com.dortaria.diffusion.journal.registry.impl;

import com.dortaria.diffusion.journal.action.Action;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes actions and status mappings to create a registry by id, name, and journalable status values.
 * 
 * Determines whether an action is journable or not.
 *
 */
@Immutable
final class JournableActionRegistryImpl implements JournableActionRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(JournableActionRegistryImpl.class);
    
    /** Maps the ids of journaling enabled actions to their names */
    private final Map<Integer, String> journalingEnabledIdToNameMapping = new HashMap<>();

    /**
     * Factory method
     * @return new instance
     * @param actions the actions
     * @param actionNameToJournalingStatusMapping the journaling status by action name
     */
    @SuppressWarnings("hiding")
    public static JournableActionRegistry createRegistry(
            final Collection<Action> actions,
            final Map<String, Boolean> actionNameToJournalingStatusMapping)  {
        return new JournableActionRegistryImpl(actions, actionNameToJournalingStatusMapping);
    }
    
    /**
     * Constructor
     * @param actions the actions.
     * @param actionNameToJournalingStatusMapping the journaling status by action name
     */
    private JournableActionRegistryImpl(
            final Collection<Action> actions,
            final Map<String, Boolean> actionNameToJournalingStatusMapping) {

        // An action is kept only if it is flagged journable and the mapping switches it on.
        // Mapping names with no matching action are ignored.
        for (Action action : actions) {
            
            if (action.isJournable()) {
                
                final int id = action.getId();
                final String name = action.getName();
                
                // Determines whether journaling for the action is enabled or not.
                // If there is no entry for an action in the source repository, journaling will be disabled
                // i.e. the status will default to "false".
                final boolean isJournalingEnabled = actionNameToJournalingStatusMapping.getOrDefault(name, false);
    
                if (isJournalingEnabled) {
                    // Only enabled actions are stored, so a missing key means disabled. If two
                    // actions share an id, the later one overwrites the earlier.
                    journalingEnabledIdToNameMapping.put(id, name);
                }
            }
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Journable actions registered: {}", journalingEnabledIdToNameMapping.size());
        }
    }

    @Override
    public boolean isActionJournalingEnabled(final int actionId) {
        return journalingEnabledIdToNameMapping.containsKey(actionId);
    }
    
    @Override
    public String getJournalingEnabledActionName(final int actionId) {
        
        // Every enabled id has an entry, so this returns the stored name, and null means only "not
        // enabled".
        if (isActionJournalingEnabled(actionId)) {
            return journalingEnabledIdToNameMapping.get(actionId);
        } else {
            return null;
        }
    }
    
    @Override
    public Collection<String> getAllJournalingEnabledActionNames() {
        // The TreeSet sorts the names and collapses duplicates, so two ids with the same name
        // yield one entry. A fresh read-only copy is built on each call.
        return Collections.unmodifiableCollection(new TreeSet<>(journalingEnabledIdToNameMapping.values()));
    }
}
