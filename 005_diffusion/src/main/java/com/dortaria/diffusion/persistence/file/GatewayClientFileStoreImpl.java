package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.gateway.GatewayClientFileStore;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link GatewayClientFileStore}.
 */
@ThreadSafe
public final class GatewayClientFileStoreImpl
    extends SerialisedObjectFileStoreImpl<GatewayClient>
    implements GatewayClientFileStore {

    /**
     * This name is passed to the shared base class together with the GATEWAY_CLIENT key type.
     */
    private static final String STORE_NAME = "GatewayClients";

    /**
     * Constructor.
     *
     * @param fileFactories The factory that creates FileReaders and FileWriters
     * @param threadPools The ServerThreadPools
     * @param serialiser GatewayClientPersistenceSerialiser
     *
     * @throws PersistenceException If the store cannot be created
     */
    public GatewayClientFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        GatewayClientPersistenceSerialiser serialiser
        ) throws PersistenceException {
        // Any PersistenceException from the base class constructor propagates, so no store object
        // is created.
        super(STORE_NAME, SerialisedKey.Type.GATEWAY_CLIENT, fileFactories, threadPools, serialiser);
    }
}
