/*
 * Persists topic view models through the shared serialised object file store, so each change is
 * appended to the file and the file is compacted periodically. This class only chooses the file
 * name, key type and serialiser.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.TopicViewFileStore;

import net.jcip.annotations.ThreadSafe;

/**
 * TopicViewFileStoreImpl implementation.
 */
@ThreadSafe
public final class TopicViewFileStoreImpl extends SerialisedObjectFileStoreImpl<TopicViewModel> implements
        TopicViewFileStore {
    /**
     * This name is shared by the store file and the backup file.
     */
    private static final String STORE_NAME = "TopicViews";

    /**
     * Constructor.
     *
     * @param fileFactories
     * @param threadPools
     * @param serialiser
     *
     * @throws PersistenceException if an error occurred
     */
    public TopicViewFileStoreImpl(
            FileRecordFactories fileFactories,
            ServerThreadPools threadPools,
            TopicViewPersistenceSerialiser serialiser)
            throws PersistenceException {
        // TOPIC_VIEW keys this store's entries, and removal by name builds keys with it.
        super(STORE_NAME, SerialisedKey.Type.TOPIC_VIEW, fileFactories, threadPools, serialiser);
    }
}
