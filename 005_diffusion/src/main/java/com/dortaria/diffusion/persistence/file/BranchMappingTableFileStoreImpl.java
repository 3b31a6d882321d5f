package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * A store of branch mapping tables backed by the file system.
 *
 */
@ThreadSafe
public final class BranchMappingTableFileStoreImpl extends SerialisedObjectFileStoreImpl<SessionTrees.BranchMappingTable> implements
    BranchMappingTableFileStore{

    /**
     * Name handed to the base store together with the BRANCH_MAPPING_TABLE key type; the two
     * together select what this store reads and writes.
     */
    private static final String STORE_NAME = "BranchMappingTables";

    /**
     * Constructor.
     *
     * @param fileFactories the {@link FileRecordFactories} for creating file readers and writers
     * @param threadPools the server thread pools
     * @param serialiser the serialiser to use for persisting {@link SessionTrees.BranchMappingTable} instances
     * @throws PersistenceException if there is an error with the file data structures
     */
    public BranchMappingTableFileStoreImpl(
            FileRecordFactories fileFactories, ServerThreadPools threadPools,
            BranchMappingTablePersistenceSerialiser serialiser) throws PersistenceException {
        // All file handling is in the base class. This subclass only fixes the store name, the key
        // type and the serialiser for branch mapping tables.
        super(STORE_NAME, SerialisedKey.Type.BRANCH_MAPPING_TABLE, fileFactories, threadPools, serialiser);
    }
}
