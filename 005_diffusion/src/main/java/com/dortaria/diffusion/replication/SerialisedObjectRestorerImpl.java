/*
 * Restores and re-announces replicated objects by routing each serialised object to the cluster
 * service registered for its key type. When backups exist, recovery sends them to those services
 * in a fixed type order. When there are none, this node's own objects are written to the
 * replication log and broadcast instead. Single updates and removals run through
 * PartitionOwners.forPartition for partition 0. The type-to-service map is filled once in the
 * constructor and is only read afterwards.
 */
package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Basic implementation of restoring from a {@link SerialisedObject}.
 */
@Immutable
public final class SerialisedObjectRestorerImpl
        implements
        SerialisedObjectRestorer {

    private static final Logger LOG = I18nLogger.getLogger(SerialisedObjectRestorerImpl.class);

    // The order in which object types are recovered and replicated
    private final List<SerialisedKey.Type> typesInOrder = Arrays.asList(
            SerialisedKey.Type.SECURITY_STORE,
            SerialisedKey.Type.TOPIC_VIEW,
            SerialisedKey.Type.SESSION_METRIC_COLLECTOR,
            SerialisedKey.Type.TOPIC_METRIC_COLLECTOR,
            SerialisedKey.Type.REMOTE_SERVER,
            SerialisedKey.Type.GATEWAY_CLIENT,
            SerialisedKey.Type.BRANCH_MAPPING_TABLE,
            SerialisedKey.Type.METRIC_ALERT);

    /**
     * Each key type maps to the service that declared it. If two services declare the same type,
     * the later one in the constructor list replaces the earlier.
     */
    private final EnumMap<SerialisedKey.Type, SerialisedObjectClusterServices> servicesByType =
            new EnumMap<>(SerialisedKey.Type.class);

    private final PartitionOwners partitionOwners;

    private final SerialisedObjectReplicationLogger replicationLogger;

    private final MultiplexerManager multiplexerManager;

    /**
     * Constructor.
     *
     * @param partitionOwners   the partition Owners
     * @param replicationLogger the replication logger
     * @param multiplexerManager the multiplexer Manager
     * @param services          the services to call
     */
    public SerialisedObjectRestorerImpl(
            PartitionOwners partitionOwners,
            SerialisedObjectReplicationLogger replicationLogger,
            MultiplexerManager multiplexerManager,
            List<SerialisedObjectClusterServices> services) {
        this.partitionOwners = partitionOwners;
        this.replicationLogger = replicationLogger;
        this.multiplexerManager = multiplexerManager;
        for (SerialisedObjectClusterServices service : services) {
            for (SerialisedKey.Type type : service.getTypes()) {
                servicesByType.put(type, service);
                // SECURITY_STORE_UPDATE is accepted for routing even though it is absent from
                // typesInOrder, so it never takes part in ordered recovery or the local broadcast.
                // Any other unlisted type fails construction with IllegalArgumentException.
                if (!typesInOrder.contains(type) && type != SerialisedKey.Type.SECURITY_STORE_UPDATE) {
                    throw new IllegalArgumentException("Unknown type " + type);
                }
            }
        }
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> objects) throws NotPartitionOwnerException {
        // An empty list means there are no backups to recover, so this node's local objects are
        // published as the cluster copy.
        if (objects.isEmpty()) {
            // No backups - log and broadcast the local objects instead
            this.partitionOwners.forPartition(0, (partitionGeneration, owned) -> {
                    // Follows typesInOrder, so all security stores are logged and broadcast before
                    // any topic view. Each type in the list needs a registered service for this
                    // lookup to return one.
                    for (SerialisedKey.Type type : typesInOrder) {
                        for (SerialisedObject serialised : servicesByType.get(type).getLocalObjects()) {
                            // Each object is appended to the replication log before it is
                            // broadcast to the multiplexers.
                            this.replicationLogger.logSerialisedObject(serialised);
                            this.multiplexerManager.broadcast(s -> s.serialisedObject(serialised));
                        }
                    }
                    return null;
                });
            return;
        }

        // Security stores and topic views are recovered first through the container's dedicated
        // lists. For example, backups holding a remote server, a topic view and a security store
        // are recovered starting with the security store, then the topic view, with the remote
        // server afterwards.
        SerialisedObjectContainer container = new SerialisedObjectContainer(objects);
        this.servicesByType.get(SerialisedKey.Type.SECURITY_STORE).recoverFromCluster(container.getSecurityStores());
        this.servicesByType.get(SerialisedKey.Type.TOPIC_VIEW).recoverFromCluster(container.getTopicViews());

        List<SerialisedObject> others = container.getOthers();
        EnumMap<SerialisedKey.Type, List<SerialisedObject>> othersByType = new EnumMap<>(SerialisedKey.Type.class);
        // Groups the remaining objects by key type, so each service gets a single
        // recoverFromCluster call holding all of its objects.
        for (SerialisedObject serialisedObject : others) {
            SerialisedKey.Type type = serialisedObject.getKey().getType();
            List<SerialisedObject> forType = othersByType.computeIfAbsent(type, k -> new ArrayList<>());
            forType.add(serialisedObject);
        }

        // Only types that appear in the backups get a call. Grouped types outside typesInOrder,
        // such as SECURITY_STORE_UPDATE, are never passed on here.
        for (SerialisedKey.Type type : typesInOrder) {
            List<SerialisedObject> forType = othersByType.get(type);
            if (forType != null) {
                this.servicesByType.get(type).recoverFromCluster(forType);
            }
        }
    }

    @Override
    public void update(SerialisedObject serialisedObject) {
        SerialisedKey key = serialisedObject.getKey();
        SerialisedKey.Type type = key.getType();

        // Replace local server with new SerialisedObject
        this.partitionOwners.forPartition(0, (partitionGeneration, owned) -> {
            try {
                // The service is chosen from the object's key type. Deserialisation and collector
                // failures are logged with the key and not rethrown, so one bad object ends only
                // its own update.
                this.servicesByType.get(type).replaceFromCluster(serialisedObject);
            }
            catch (SerialisedObjectException | InvalidCollectorException ex) {
                logError(key, ex);
            }
            return null;
        });
    }

    @Override
    public void remove(SerialisedKey key) {
        SerialisedKey.Type type = key.getType();
        // Security stores are never removed
        if (type == SerialisedKey.Type.SECURITY_STORE) {
            return;
        }
        // The service is looked up outside the partition scope. Only the key's name is passed to
        // it, because the type already selected the service.
        SerialisedObjectClusterServices services = servicesByType.get(type);
        this.partitionOwners.forPartition(0, (gen, owned) -> {
            services.removeFromCluster(key.getName());
            return null;
        });
    }

    /**
     * Log an error.
     *
     * @param key the key
     * @param ex  the exception
     */
    private static void logError(Object key, Exception ex) {
        // Uses the same message key as the base class's logError, passing the key and attaching
        // the exception.
        LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", key, ex); //NON-NLS
    }

}
