/*
 * Wraps a BranchMappingTableServicesImpl delegate so that its tables are replicated across a
 * cluster. Puts go through the partition 0 router. Where the put runs here, it holds the
 * delegate's lock while it validates, serialises, writes to or clears the replication log, applies
 * the table locally and broadcasts it to the multiplexers. recoverFromCluster holds the same lock
 * while it replaces the local tables with the cluster's and removes local branches that the
 * cluster does not have. Gets go straight to the delegate.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ReplicationBranchMappingTableServicesImpl
                extends AbstractReplaceableReplicationServices<BranchMappingTableServicesImpl, SessionTrees.BranchMappingTable>
        implements ReplicationBranchMappingTableServices {

    /**
     * Builds the delegate from the store, tree, session index, path services and authorisation,
     * and subscribes only to BRANCH_MAPPING_TABLE keys.
     */
    public ReplicationBranchMappingTableServicesImpl(
        BranchMappingTableFileStore fileStore,
        BranchMappingTree branchMappingTree,
        SessionIndex sessionIndex,
        SessionPathServices sessionPathServices,
        Authorisation authorisation,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        BranchMappingTablePersistenceSerialiser serialiser) {

        super(new BranchMappingTableServicesImpl(
                fileStore,
                branchMappingTree,
                sessionIndex,
                sessionPathServices,
                authorisation),
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.BRANCH_MAPPING_TABLE));
    }

    @Override
    public CompletableFuture<Void> putBranchMappingTable(
        SessionDescription session,
        SessionTrees.BranchMappingTable branchMappingTable) {

        // The lambda is the local put; the router receives the session and service so that it can
        // route the request elsewhere instead.
        return getPartition0ServiceRouter().callOrRoute(
            session, CommonServices.PUT_BRANCH_MAPPING_TABLE, branchMappingTable, () -> {
                // The same lock as recoverFromCluster, so a put cannot interleave with a recovery.
                synchronized (getDelegate()) {
                    try {
                        doPut(branchMappingTable);
                        return CompletableFuture.completedFuture(null);
                    }
                    catch (SessionTrees.InvalidBranchMappingException ex) {
                        CompletableFuture<Void> cf = new CompletableFuture<>();
                        cf.completeExceptionally(ex);
                        return cf;
                    }
                }
            }
        );
    }

    @Override
    public SessionTrees.BranchMappingTable getBranchMappingTable(String sourceBranch) {
        return getDelegate().getBranchMappingTable(sourceBranch);
    }

    @Override
    public List<String> getSessionTreeBranches(AuthenticatedPrincipal session) {
        return getDelegate().getSessionTreeBranches(session);
    }

    /**
     * Validation runs first, so an invalid table changes nothing. If logging throws, putLocal and
     * broadcast never run, and local state stays as it was.
     */
    private void doPut(SessionTrees.BranchMappingTable branchMappingTable)
        throws NotPartitionOwnerException {

        InternalBranchMappingTable table = getDelegate().validateBranchMappingTable(branchMappingTable);
        SerialisedObject serialised = getSerializer().serialise(branchMappingTable);
        logToCluster(table, serialised);
        getDelegate().putLocal(table);
        getMultiplexerManager().broadcast(state -> state.serialisedObject(serialised));
    }

    private void logToCluster(
        InternalBranchMappingTable table,
        SerialisedObject serialised) throws NotPartitionOwnerException {

        // An empty mapping list means deletion, so its log entry is removed instead of written.
        // This matches the tree dropping the branch.
        if (table.getBranchMappings().isEmpty()) {
            getReplicationLogger().removeSerialisedObject(serialised.getKey());
        }
        else {
            getReplicationLogger().logSerialisedObject(serialised);
        }
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterTables) {
        synchronized (getDelegate()) {
            // Copied into an ArrayList because branches are removed from it as each cluster table
            // is applied.
            List<String> currentSessionBranches = new ArrayList<>(getDelegate().getSessionTreeBranches());
            clusterTables
                .forEach(clusterTable -> {
                    try {
                        SessionTrees.BranchMappingTable table = (SessionTrees.BranchMappingTable)getSerializer().deserialise(clusterTable);
                        getDelegate().replaceLocal(table);
                        currentSessionBranches.remove(table.getSessionTreeBranch());
                        getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterTable));
                    } catch (SerialisedObjectException ex) {
                        logError(clusterTable.getKey(), ex);
                    }
                });
            // What is left is the local branches that no cluster table replaced.
            currentSessionBranches.forEach(getDelegate()::removeLocal);
        }
    }
}
