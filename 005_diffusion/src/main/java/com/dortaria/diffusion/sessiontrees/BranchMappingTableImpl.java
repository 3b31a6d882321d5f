/*
 * Immutable table of the ordered mappings of one session tree branch, with value equality over the
 * branch and the mappings in order.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SessionTrees.BranchMappingTable}.
 */
@Immutable
public final class BranchMappingTableImpl implements SessionTrees.BranchMappingTable {

    private final String sessionTreeBranch;
    private final List<SessionTrees.BranchMapping> branchMappings;

    /**
     * Constructor.
     *
     * @param sessionTreeBranch the session tree branch
     * @param branchMappings the mappings of the branch, in order
     */
    public BranchMappingTableImpl(String sessionTreeBranch, List<? extends SessionTrees.BranchMapping> branchMappings) {
        this.sessionTreeBranch = sessionTreeBranch;
        // Copies the caller's list before wrapping it, so later changes to that list, such as a
        // builder adding more mappings, do not show through, and callers of getBranchMappings
        // cannot modify it.
        this.branchMappings = Collections.unmodifiableList(new ArrayList<>(branchMappings));
    }

    @Override
    public String getSessionTreeBranch() {
        return sessionTreeBranch;
    }

    @Override
    public List<SessionTrees.BranchMapping> getBranchMappings() {
        return branchMappings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, unlike the instanceof test in BranchMappingImpl, so only another
        // BranchMappingTableImpl can be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BranchMappingTableImpl that = (BranchMappingTableImpl) o;
        // List equality depends on order: mappings A then B do not equal B then A, even for the
        // same branch.
        return sessionTreeBranch.equals(that.sessionTreeBranch) && branchMappings.equals(that.branchMappings);
    }

    @Override
    public int hashCode() {
        return sessionTreeBranch.hashCode() * 31 + branchMappings.hashCode();
    }

    @Override
    public String toString() {
        return "BranchMappingTable[" + sessionTreeBranch + ", " + branchMappings + ']';
    }
}
