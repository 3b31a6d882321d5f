/*
 * Adds cluster-driven replacement to the shared replication base class. A serialised object
 * arriving from the cluster is deserialised with the configured serialiser and handed to the
 * delegate, which replaces its local representation. Removal, start, stop and the local snapshot
 * all come unchanged from AbstractReplicationServices. The bound on T requires
 * ReplaceableReplicableServices, which is what makes replaceLocal available on the delegate.
 */
package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;
import org.picocontainer.Startable;

import java.util.List;

/**
 * Implementation of common logic.
 *
 * @param <T> the delegate
 */
public abstract class AbstractReplaceableReplicationServices<T extends ReplaceableReplicableServices<U> & Startable, U>
        extends AbstractReplicationServices<T, U> {

    /**
     * Every collaborator is passed unchanged to the base class, and this class keeps no state of
     * its own.
     */
    public AbstractReplaceableReplicationServices(
            T delegate,
            SerialisedObjectFileStore<U> fileStore,
            PersistenceSerialiser<U> serializer,
            Partition0ServiceRouter partitionServiceRouter,
            MultiplexerManager multiplexerManager,
            SerialisedObjectReplicationLogger replicationLogger,
            List<SerialisedKey.Type> types) {
        super(delegate, fileStore, serializer, partitionServiceRouter, multiplexerManager, replicationLogger, types);
    }

    /**
     * The argument is evaluated before replaceLocal runs, so a SerialisedObjectException from
     * deserialise leaves the local representation untouched. The bound on T means the cast always
     * succeeds. The method is final, so subclasses cannot change how replacement is routed.
     */
    @Override
    public final void replaceFromCluster(SerialisedObject serialised) throws
            SerialisedObjectException,
            InvalidCollectorException {
        ((ReplaceableReplicableServices<U>) getDelegate())
                .replaceLocal(getSerializer().deserialise(serialised));
    }

}
