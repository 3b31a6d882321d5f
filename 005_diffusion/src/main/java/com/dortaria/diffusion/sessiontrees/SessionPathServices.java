/*
 * Called by the branch mapping tree after each put with the branch and its new mapping list.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.util.List;

public interface SessionPathServices {
    void updatePotentialSessionPaths(
        String sessionTreeBranch,
        List<? extends SessionTrees.BranchMapping> branchMappings);
}
