package com.dortaria.diffusion.journal.registry.impl;

import com.dortaria.diffusion.journal.action.Actions;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.journal.repository.ActionJournalingStatusRepository;
import org.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * Registers journable actions for injection to clients.
 * 
 */
@Immutable
public final class JournableActionRegistryProvider extends ProviderAdapter {

    /**
     * Provide the immutable registry of journable actions.
     *
     * @param actionJournalingStatusRepository the source of journaling mappings
     * @return actionJournalingRegistry new instance of the registry
     */
    public JournableActionRegistry provide(final ActionJournalingStatusRepository actionJournalingStatusRepository) {

        // Create registry model from repository and static Actions data
        return JournableActionRegistryImpl.createRegistry(
                Actions.getAll(), actionJournalingStatusRepository.findAllJournalingStatuses());
    }
}
