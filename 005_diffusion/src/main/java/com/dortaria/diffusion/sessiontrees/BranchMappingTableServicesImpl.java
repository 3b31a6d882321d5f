package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * The branch mapping tables of this server, kept in the {@link BranchMappingTree} and in the
 * file store.
 */
@ThreadSafe
public final class BranchMappingTableServicesImpl
    implements BranchMappingTableServices, ReplaceableReplicableServices<SessionTrees.BranchMappingTable>, Startable {

    private static final ImmutableEnumSet<PathPermission> LIST_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final BranchMappingTableFileStore fileStore;
    private final BranchMappingTree branchMappingTree;
    private final SessionIndex sessionIndex;
    private final SessionPathServices sessionPathServices;
    private final Authorisation authorisation;

    /**
     * Constructor.
     *
     * @param fileStore the file store of the tables
     * @param branchMappingTree the tree of the tables
     * @param sessionIndex parses the session filters
     * @param sessionPathServices told of the mappings of each session tree branch
     * @param authorisation checks which branches a principal may list
     */
    public BranchMappingTableServicesImpl(
        BranchMappingTableFileStore fileStore,
        BranchMappingTree branchMappingTree,
        SessionIndex sessionIndex,
        SessionPathServices sessionPathServices,
        Authorisation authorisation) {

        this.fileStore = fileStore;
        this.branchMappingTree = branchMappingTree;
        this.sessionIndex = sessionIndex;
        this.sessionPathServices = sessionPathServices;
        this.authorisation = authorisation;
    }

    @Override
    public synchronized void start() {
        // Restored tables were valid when stored, so no permission is checked and nothing is
        // written back to the store.
        fileStore.restore(table -> branchMappingTree.put(sessionPathServices, parse(table)));
    }

    @Override
    public void stop() {
    }

    @Override
    public synchronized CompletableFuture<Void> putBranchMappingTable(
        SessionDescription session,
        SessionTrees.BranchMappingTable branchMappingTable) {

        try {
            putLocal(validateBranchMappingTable(branchMappingTable));
            return CompletableFuture.completedFuture(null);
        }
        catch (SessionTrees.InvalidBranchMappingException ex) {
            final CompletableFuture<Void> result = new CompletableFuture<>();
            result.completeExceptionally(ex);
            return result;
        }
    }

    @Override
    public synchronized SessionTrees.BranchMappingTable getBranchMappingTable(String sourceBranch) {
        final InternalBranchMappingTable table = branchMappingTree.get(sourceBranch);
        if (table == null || !table.getSessionTreeBranch().equals(sourceBranch)) {
            return null;
        }
        return toBranchMappingTable(table);
    }

    @Override
    public synchronized List<String> getSessionTreeBranches(AuthenticatedPrincipal session) {
        return getSessionTreeBranches().stream()
            .filter(branch -> authorisation.hasPathAccess(session, LIST_PERMISSIONS, branch))
            .collect(Collectors.toList());
    }

    /**
     * @return the session tree branches that have tables
     */
    public synchronized List<String> getSessionTreeBranches() {
        return branchMappingTree.getAll()
            .map(InternalBranchMappingTable::getSessionTreeBranch)
            .collect(Collectors.toList());
    }

    /**
     * Checks a table and the caller's permission to put it.
     *
     * @param table the table
     * @return the table with its session filters parsed
     * @throws SessionTrees.InvalidBranchMappingException if a path or session filter of the
     *         table is invalid
     */
    public InternalBranchMappingTable validateBranchMappingTable(SessionTrees.BranchMappingTable table) {
        final InternalBranchMappingTable result = parse(table);
        branchMappingTree.checkPutPermissions(result);
        return result;
    }

    /**
     * Puts a checked table here, replacing any table of the same session tree branch; a table
     * without mappings removes it.
     *
     * @param table the table
     */
    public synchronized void putLocal(InternalBranchMappingTable table) {
        branchMappingTree.put(sessionPathServices, table);
        if (table.getBranchMappings().isEmpty()) {
            fileStore.remove(table.getSessionTreeBranch());
        }
        else {
            fileStore.add(toBranchMappingTable(table));
        }
    }

    @Override
    public synchronized void replaceLocal(SessionTrees.BranchMappingTable replacement) {
        putLocal(parse(replacement));
    }

    @Override
    public synchronized void removeLocal(String sessionTreeBranch) {
        putLocal(new InternalBranchMappingTable(sessionTreeBranch, Collections.emptyList()));
    }

    private InternalBranchMappingTable parse(SessionTrees.BranchMappingTable table) {
        final String sessionTreeBranch = table.getSessionTreeBranch();
        checkPath("session tree branch", sessionTreeBranch);
        final List<InternalBranchMapping> branchMappings = new ArrayList<>(table.getBranchMappings().size());
        for (SessionTrees.BranchMapping mapping : table.getBranchMappings()) {
            checkPath("topic tree branch", mapping.getTopicTreeBranch());
            try {
                branchMappings.add(new InternalBranchMapping(
                    mapping.getSessionFilter(),
                    mapping.getTopicTreeBranch(),
                    sessionIndex.parseQuery(mapping.getSessionFilter())));
            }
            catch (ParserException ex) {
                throw new SessionTrees.InvalidBranchMappingException(
                    "Invalid session filter '" + mapping.getSessionFilter() + "': " + ex.getMessage());
            }
        }
        return new InternalBranchMappingTable(sessionTreeBranch, Collections.unmodifiableList(branchMappings));
    }

    private static void checkPath(String description, String path) {
        if (!TopicPathUtilities.isValidPath(path)) {
            throw new SessionTrees.InvalidBranchMappingException("Invalid " + description + " '" + path + "'");
        }
    }

    private static SessionTrees.BranchMappingTable toBranchMappingTable(InternalBranchMappingTable table) {
        return new BranchMappingTableImpl(table.getSessionTreeBranch(), table.getBranchMappings());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
