package com.dortaria.diffusion.journal.repository.impl;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.journal.repository.ActionJournalingStatusRepository;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Source of action name/journalable status mappings.  Loads mappings from a backing file.
 */
@Immutable
final class ActionJournalingStatusRepositoryImpl implements ActionJournalingStatusRepository {

    private static final Logger LOG = I18nLogger.getLogger(ActionJournalingStatusRepositoryImpl.class);
    
    /** Map action names to their appropriate status */
    private final Map<String, Boolean> statusMapping;
    
    /**
     * Factory method.
     * 
     * Creates an instance of the mapping repository backed by the supplied configuration
     *
     * @param journalConfig the config to use
     * @param directories the directories to use
     * @return the created actionJournalingStatusRepository
     */
    @SuppressWarnings("hiding")
    public static ActionJournalingStatusRepository createRepository(final JournalConfig journalConfig, final Directories directories) {
        
        // First check whether journaling is enabled
        ActionJournalingStatusRepository repository;
        // With journaling off in config, the file is never read and every action reads as
        // disabled.
        if (!journalConfig.isEnabled()) {
            // Journaling is disabled, return empty map of mappings
            repository = new ActionJournalingStatusRepositoryImpl(Collections.emptyMap());
        } else {
            // Attempt to create the repository in the usual manner
            repository = createRepositoryInternal(journalConfig, directories);
        }
        
        return repository;
    }

    /**
     * Helper method to create the repository
     * 
     * @param journalConfig the config to use
     * @param directories the directories to use when offering file access
     * @return the created actionJournalingStatusRepository
     */
    @SuppressWarnings("hiding")
    private static ActionJournalingStatusRepository createRepositoryInternal(final JournalConfig journalConfig, final Directories directories) {

        final String configDirectory = journalConfig.getConfigDirectory();
        final String configFile = journalConfig.getConfigFile();
        
        // Retrieve the journaling status mapping file
        final Path filePath;
        try {
            // A missing file is not treated as an error. It is logged at info level and yields an
            // empty mapping, so all actions are disabled.
            filePath = directories.resolveExistingFile(configDirectory, configFile);
        } catch (IOException ex) {
            LOG.info("JOURNAL_STATUS_REPOSITORY_FILE_NOT_FOUND", configFile, configDirectory, ex);
            return new ActionJournalingStatusRepositoryImpl(Collections.emptyMap());
        }
 
        // Create map and load file properties into it
        final Map<String, Boolean> statusMapping = new HashMap<>();
        // try-with-resources closes the reader whether loading succeeds or fails.
        try (Reader reader = Files.newBufferedReader(filePath)) {
            
            Properties properties = new Properties();
            properties.load(reader);
            // stringPropertyNames includes only entries whose key and value are both strings.
            Iterator<String> propertyIterator = properties.stringPropertyNames().iterator();
            while (propertyIterator.hasNext())  {
                
                final String name = propertyIterator.next();
                // parseBoolean is true only for "true", ignoring case. For example "A=TRUE" gives
                // true, while "B=yes" or "C=1" gives false.
                final boolean value = Boolean.parseBoolean(properties.getProperty(name));
                statusMapping.put(name, value);
            }
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("Journaling status file: {} found and {} mappings loaded", filePath, statusMapping.size());
            }

        } catch (IOException e) {
            // Entries are copied only after the whole file parses, so a load failure leaves the
            // map empty and all actions disabled.
            if (LOG.isWarnEnabled()) {
                LOG.warn("JOURNAL_STATUS_REPOSITORY_LOAD_FAILED", filePath.toAbsolutePath(), e);
            }
        }
        
        return new ActionJournalingStatusRepositoryImpl(statusMapping);
    }
    
    /**
     * Constructor.
     * 
     * @param statusMapping to initialize the repository with
     */
    private ActionJournalingStatusRepositoryImpl(final Map<String, Boolean> statusMapping) {
        this.statusMapping = statusMapping;
    }

    @Override
    public Map<String, Boolean> findAllJournalingStatuses() {
        // Callers get a read-only view and cannot change the mapping.
        return Collections.unmodifiableMap(statusMapping);
    }
}
