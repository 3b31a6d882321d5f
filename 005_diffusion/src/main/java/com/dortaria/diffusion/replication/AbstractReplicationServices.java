/*
 * Holds the collaborators shared by replication service adapters and implements the parts of the
 * cluster-services contract that need no type-specific logic. The local snapshot is read from the
 * file store, removals and lifecycle calls go straight to the delegate, and the list of handled
 * key types is returned as supplied. The fields are private, so subclasses reach the serialiser,
 * partition-0 router, multiplexer manager and replication logger only through the final protected
 * getters. The delegate is started and stopped together with this object through the Startable
 * lifecycle.
 */
package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import org.picocontainer.Startable;

import java.util.List;

import org.slf4j.Logger;

/**
 * Implementation of common logic.
 *
 * @param <T> the delegate
 */
public abstract class AbstractReplicationServices<T extends ReplicableServices & Startable, U>
        implements SerialisedObjectClusterServices, Startable {

    private final T delegate;
    private final SerialisedObjectFileStore<U> fileStore;
    private final PersistenceSerialiser<U> serializer;
    private final Partition0ServiceRouter partition0ServiceRouter;
    private final MultiplexerManager multiplexerManager;
    private final SerialisedObjectReplicationLogger replicationLogger;
    /**
     * These are the key types this service handles. getTypes returns this same list reference, and
     * the restorer registers this service under each type it contains, so its contents decide
     * which serialised objects are routed here.
     */
    private final List<SerialisedKey.Type> types;

    /**
     * Created per instance with getClass(), so log lines carry the concrete subclass name rather
     * than this abstract class.
     */
    private final Logger log = I18nLogger.getLogger(getClass());

    public AbstractReplicationServices(
            T delegate,
            SerialisedObjectFileStore<U> fileStore,
            PersistenceSerialiser<U> serializer,
            Partition0ServiceRouter partitionServiceRouter,
            MultiplexerManager multiplexerManager,
            SerialisedObjectReplicationLogger replicationLogger,
            List<SerialisedKey.Type> types) {
        super();
        this.delegate = delegate;
        this.fileStore = fileStore;
        this.serializer = serializer;
        this.partition0ServiceRouter = partitionServiceRouter;
        this.multiplexerManager = multiplexerManager;
        this.replicationLogger = replicationLogger;
        this.types = types;
    }

    @Override
    public final List<SerialisedObject> getLocalObjects() {
        // The snapshot is read from the file store, not from the delegate. The restorer logs and
        // broadcasts these objects when the cluster holds no backups.
        return getFileStore().getObjectsSnapshot();
    }

    /**
     * Uses the same message key as the restorer's logError, passing the key of the object that
     * failed and attaching the exception.
     */
    protected final void logError(Object key, Exception ex) {
        log.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", key, ex); //NON-NLS
    }

    protected final Logger getLogger() {
        return log;
    }

    protected final T getDelegate() {
        return delegate;
    }

    protected final SerialisedObjectFileStore<U> getFileStore() {
        return fileStore;
    }

    protected final PersistenceSerialiser<U> getSerializer() {
        return serializer;
    }

    protected final Partition0ServiceRouter getPartition0ServiceRouter() {
        return partition0ServiceRouter;
    }

    protected final MultiplexerManager getMultiplexerManager() {
        return multiplexerManager;
    }

    protected final SerialisedObjectReplicationLogger getReplicationLogger() {
        return replicationLogger;
    }

    @Override
    public final List<SerialisedKey.Type> getTypes() {
        return types;
    }

    @Override
    public final void removeFromCluster(String name) {
        // Only the name is passed on. The key type is already implied, because each instance is
        // registered only for its own types.
        getDelegate().removeLocal(name);
    }

    @Override
    public final void start() {
        // Start and stop just forward to the delegate. Both are final, so a subclass cannot add
        // lifecycle steps of its own here.
        getDelegate().start();
    }

    @Override
    public final void stop() {
        getDelegate().stop();
    }

}
