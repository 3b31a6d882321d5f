package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Services of the branch mapping tables.
 */
public interface BranchMappingTableServices {

    /**
     * Puts a branch mapping table, replacing any table of the same session tree branch; a table
     * without mappings removes it.
     *
     * @param session the session putting the table
     * @param branchMappingTable the table
     * @return completes when the table is in place, or exceptionally if it is invalid or the
     *         session may not put it
     */
    CompletableFuture<Void> putBranchMappingTable(
        SessionDescription session,
        SessionTrees.BranchMappingTable branchMappingTable);

    /**
     * @param sourceBranch a session tree branch
     * @return the table of the branch, or null if it has none
     */
    SessionTrees.BranchMappingTable getBranchMappingTable(String sourceBranch);

    /**
     * @param session the principal asking
     * @return the session tree branches with tables that the principal may see
     */
    List<String> getSessionTreeBranches(AuthenticatedPrincipal session);
}
