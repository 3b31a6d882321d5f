/*
 * Persists remote server definitions by binding the generic append-and-compact serialised object
 * store to one file name and one key type. All loading, writing, compaction and restore behaviour
 * is inherited from the base store.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.RemoteServerFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * RemoteServerFileStoreImpl implementation.
 */
@ThreadSafe
public final class RemoteServerFileStoreImpl extends SerialisedObjectFileStoreImpl<RemoteServerDefinition> implements
        RemoteServerFileStore {
    /**
     * The base store resolves this in the persistence directory, adding the store and backup
     * suffixes.
     */
    private static final String STORE_NAME = "RemoteServers";

    /**
     * Constructor.
     *
     * @param fileFactories
     * @param threadPools
     * @param serialiser
     *
     * @throws PersistenceException if an error occurred
     */
    public RemoteServerFileStoreImpl(
            FileRecordFactories fileFactories,
            ServerThreadPools threadPools,
            RemoteServerPersistenceSerialiser serialiser) throws PersistenceException {
        // The key type is combined with each name passed to remove to form the key being deleted.
        super(STORE_NAME, SerialisedKey.Type.REMOTE_SERVER, fileFactories, threadPools, serialiser);
    }
}
