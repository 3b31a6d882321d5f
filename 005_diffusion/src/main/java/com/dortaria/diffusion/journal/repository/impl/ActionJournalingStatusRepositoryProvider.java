package com.dortaria.diffusion.journal.repository.impl;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.journal.repository.ActionJournalingStatusRepository;
import com.dortaria.diffusion.server.start.Directories;
import org.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * Provides an instance of {@link ActionJournalingStatusRepository} to inject to services requiring this resource.
 * 
 */
@Immutable
public final class ActionJournalingStatusRepositoryProvider extends ProviderAdapter {

    /**
     * Both are only stored here. Nothing is resolved or read until provide is called.
     */
    private final JournalConfig journalConfig;
    private final Directories directories;

    /**
     * Constructor.
     * 
     * @param journalConfig the config to use
     * @param directories the directories to use
     */
    @SuppressWarnings("hiding")
    public ActionJournalingStatusRepositoryProvider(
            final JournalConfig journalConfig,
            final Directories directories) {
        
        this.journalConfig = journalConfig;
        this.directories = directories;
    }
    
    /**
     * Provide the action journaling status repository
     *
     * @return action journaling status repository
     */
    public ActionJournalingStatusRepository provide() {
        // Every call builds a new repository and, when journaling is enabled, reads the status
        // file again.
        return ActionJournalingStatusRepositoryImpl.createRepository(journalConfig, directories);
    }
}
