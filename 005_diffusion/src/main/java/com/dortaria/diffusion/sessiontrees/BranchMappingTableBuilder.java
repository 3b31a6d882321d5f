/*
 * Collects mappings in the order they are added and turns them into a table for a given session
 * tree branch; the builder can be reused after reset, and each create sees the mappings added
 * since the last reset.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds {@link BranchMappingTableImpl}s: the mappings are kept in the order they are added.
 */
@NotThreadSafe
public final class BranchMappingTableBuilder implements SessionTrees.BranchMappingTable.Builder {

    private final List<BranchMappingImpl> branchMappings = new ArrayList<>();

    @Override
    public BranchMappingTableBuilder reset() {
        branchMappings.clear();
        return this;
    }

    @Override
    public BranchMappingTableBuilder addBranchMapping(String sessionFilter, String topicTreeBranch) {
        // Nulls are rejected here, when the mapping is added, so equals and hashCode of
        // BranchMappingImpl never meet a null field.
        branchMappings.add(new BranchMappingImpl(
            Objects.requireNonNull(sessionFilter, "sessionFilter is null"),
            Objects.requireNonNull(topicTreeBranch, "topicTreeBranch is null")));
        return this;
    }

    @Override
    public SessionTrees.BranchMappingTable create(String sessionTreeBranch) {
        // The table copies this list, so adding or resetting afterwards leaves any table already
        // created unchanged.
        return new BranchMappingTableImpl(
            Objects.requireNonNull(sessionTreeBranch, "sessionTreeBranch is null"), branchMappings);
    }
}
