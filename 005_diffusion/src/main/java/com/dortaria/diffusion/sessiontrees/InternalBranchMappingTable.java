/*
 * Pairs a session tree branch with its ordered mapping list. The set of distinct target topic tree
 * branches is built once, in the constructor.
 */
package com.dortaria.diffusion.sessiontrees;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Records the mappings that are to apply for a particular session tree branch.
 */
@Immutable
public final class InternalBranchMappingTable {
    private final String sessionTreeBranch;
    private final List<InternalBranchMapping> branchMappings;
    /**
     * Built from the mappings' targets. Duplicates collapse, so two mappings to "a" give one
     * entry.
     */
    private final Set<String> topicTreeBranches;

    InternalBranchMappingTable(String sessionTreeBranch, List<InternalBranchMapping> branchMappings) {
        this.sessionTreeBranch = sessionTreeBranch;
        // The list is kept as given, and its order decides which matching mapping wins in
        // BranchMappingTreeImpl.targetFor.
        this.branchMappings = branchMappings;
        this.topicTreeBranches = branchMappings.stream().map(BranchMappingImpl::getTopicTreeBranch)
            .collect(Collectors.toSet());
    }

    public String getSessionTreeBranch() {
        return sessionTreeBranch;
    }

    public List<InternalBranchMapping> getBranchMappings() {
        return branchMappings;
    }

    /**
     * Used to rewrite a session path to every possible target without testing the session filters.
     */
    public Set<String> getTopicTreeBranches() {
        return topicTreeBranches;
    }
}
