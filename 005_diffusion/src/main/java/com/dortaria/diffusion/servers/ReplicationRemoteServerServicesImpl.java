/*
 * Makes remote server definitions cluster-wide. Create and remove requests are run on the
 * partition 0 owner, either here or by routing through Partition0ServiceRouter, while checks,
 * listing and secondary acceptor registration go straight to the local delegate. A local create or
 * remove takes the delegate's lock, records the change with the replication logger, applies it to
 * the delegate and broadcasts the serialised object or its removal through the multiplexer
 * manager. recoverFromCluster rebuilds the local set from a list of serialised definitions and
 * drops any local server missing from that list. The base class is given only the REMOTE_SERVER
 * key type.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Replication implementation of {@link RemoteServerServices}.
 */
@ThreadSafe
public final class ReplicationRemoteServerServicesImpl extends
    AbstractReplaceableReplicationServices<RemoteServerServicesImpl, RemoteServerDefinition>
    implements ReplicationRemoteServerServices {

    /**
     * Constructor.
     *
     * @param remoteServerManager   {@link RemoteServerManager}
     * @param fileStore             {@link RemoteServerFileStore}
     * @param partition0ServiceRouter {@link Partition0ServiceRouter}
     * @param multiplexerManager    {@link MultiplexerManager}
     * @param replicationLogger     {@link SerialisedObjectReplicationLogger}
     * @param serialiser            {@link RemoteServerPersistenceSerialiser}
     */
    public ReplicationRemoteServerServicesImpl(
        RemoteServerManager remoteServerManager,
        RemoteServerFileStore fileStore,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        RemoteServerPersistenceSerialiser serialiser) {

        // Builds the RemoteServerServicesImpl delegate itself; the package-private constructor
        // below accepts a prepared delegate instead.
        this(
            new RemoteServerServicesImpl(remoteServerManager, fileStore, 5000L),
            fileStore,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            serialiser);
    }

    /**
     * Constructor.
     *
     * @param delegate              {@link RemoteServerServicesImpl}
     * @param fileStore             {@link RemoteServerFileStore}
     * @param partition0ServiceRouter {@link Partition0ServiceRouter}
     * @param multiplexerManager    {@link MultiplexerManager}
     * @param replicationLogger     {@link SerialisedObjectReplicationLogger}
     * @param serialiser            {@link RemoteServerPersistenceSerialiser}
     */
    ReplicationRemoteServerServicesImpl(
        RemoteServerServicesImpl delegate,
        RemoteServerFileStore fileStore,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        RemoteServerPersistenceSerialiser serialiser) {

        super(delegate,
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.REMOTE_SERVER));
    }

    @Override
    public CompletableFuture<CreateRemoteServerResult> createRemoteServer(
        SessionDescription session,
        RemoteServerDefinition remoteServer) {

        // callOrRoute chooses between running the supplier here and sending the
        // CREATE_REMOTE_SERVER request with the definition to another server.
        return getPartition0ServiceRouter().callOrRoute(
            session,
            CommonServices.CREATE_REMOTE_SERVER,
            remoteServer,
            () -> createRemoteServerLocal(remoteServer));
    }

    private CompletableFuture<CreateRemoteServerResult> createRemoteServerLocal(
        RemoteServerDefinition remoteServer) throws NotPartitionOwnerException {

        // When tryLock fails, nothing is changed and the caller gets a future failed with
        // CancellationException, as built below.
        if (getDelegate().tryLock()) {
            try {
                final RemoteServerDefinition newServer;
                try {
                    // The two validation failures differ: an existing name fails the future with
                    // RemoteServerExistsException, while error reports complete it normally with
                    // an error result.
                    newServer = getDelegate().validateRemoteServer(remoteServer);
                } catch (RemoteServers.RemoteServerExistsException ex) {
                    CompletableFuture<CreateRemoteServerResult> cf = new CompletableFuture<>();
                    cf.completeExceptionally(ex);
                    return cf;
                } catch (ErrorReportsException ex) {
                    return CompletableFuture.completedFuture(CreateRemoteServerResult.errors(ex.getReports()));
                }

                // While the lock is held, the definition is serialised and logged for replication
                // before the delegate stores it and before other servers receive the broadcast.
                final SerialisedObject serialised = getSerializer().serialise(newServer);
                getReplicationLogger().logSerialisedObject(serialised);
                getDelegate().putNewServer(newServer);
                getMultiplexerManager().broadcast(state -> state.serialisedObject(serialised));
                return CompletableFuture.completedFuture(CreateRemoteServerResult.success(newServer));
            } finally {
                // The lock is released on every path, including both early returns from
                // validation.
                getDelegate().unlock();
            }
        }

        final CompletableFuture<CreateRemoteServerResult> cf = new CompletableFuture<>();
        cf.completeExceptionally(new CancellationException("Request timed out or interrupted"));
        return cf;
    }

    @Override
    public CompletableFuture<Void> removeRemoteServer(SessionDescription session, String name) {
        // Removal is routed the same way as creation, carrying only the server name.
        return getPartition0ServiceRouter().callOrRoute(
            session,
            CommonServices.REMOVE_REMOTE_SERVER,
            name,
            () -> removeRemoteServerLocal(name));
    }

    /**
     * Checking and listing read only the local delegate and are not routed to partition 0.
     */
    @Override
    public CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(String remoteServerName) {
        return getDelegate().checkRemoteServer(remoteServerName);
    }

    @Override
    public List<RemoteServers.RemoteServer> getRemoteServers() {
        return getDelegate().getRemoteServers();
    }

    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String serverName,
        String requestId) {

        return getDelegate().registerSecondaryAcceptor(internalClient, serverName, requestId);
    }

    private CompletableFuture<Void> removeRemoteServerLocal(String name) throws NotPartitionOwnerException {
        if (getDelegate().tryLock()) {
            try {
                // Removing an unknown name is not an error: the future completes normally with
                // null, and nothing is logged or broadcast.
                if (getDelegate().hasRemoteServer(name)) {
                    final SerialisedKey key = new SerialisedKey(SerialisedKey.Type.REMOTE_SERVER, name);
                    getReplicationLogger().removeSerialisedObject(key);
                    getDelegate().removeLocal(name);
                    getMultiplexerManager().broadcast(state -> state.removeSerialisedObject(key));
                }
                return CompletableFuture.completedFuture(null);
            } finally {
                getDelegate().unlock();
            }
        }

        final CompletableFuture<Void> cf = new CompletableFuture<>();
        cf.completeExceptionally(new CancellationException("Request timed out or interrupted"));
        return cf;
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterRemoteServers) {
        // Uses lock rather than tryLock, so recovery waits for the lock instead of giving up as
        // create and remove do.
        getDelegate().lock();
        try {
            // Each recovered definition removes its name from this list, so the names left at the
            // end exist locally but not in the cluster list. Example: local a, b, c and cluster
            // objects for b and d leave a and c to be removed, while b and d are replaced locally.
            final List<String> currentRemoteServerNames = getDelegate().getRemoteServerNames();
            clusterRemoteServers.forEach(clusterRemoteServer -> {
                try {
                    final RemoteServerDefinition remoteServer = getSerializer().deserialise(clusterRemoteServer);
                    getDelegate().replaceLocal(remoteServer);
                    currentRemoteServerNames.remove(remoteServer.getName());
                    getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterRemoteServer));
                } catch (SerialisedObjectException ex) {
                    // A definition that fails to deserialise is logged and skipped; its name is
                    // never taken off the leftover list, so a local server of that name is removed
                    // as well.
                    logError(clusterRemoteServer.getKey(), ex);
                }
            });
            currentRemoteServerNames.forEach(getDelegate()::removeLocal);
        } finally {
            getDelegate().unlock();
        }
    }

}
