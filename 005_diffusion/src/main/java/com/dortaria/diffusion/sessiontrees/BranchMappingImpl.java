/*
 * Immutable value pairing a session filter with the topic tree branch that matching sessions see,
 * with value equality over both strings so equal mappings compare and hash alike in lists and
 * sets.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SessionTrees.BranchMapping}.
 */
@Immutable
public class BranchMappingImpl implements SessionTrees.BranchMapping {

    private final String sessionFilter;
    private final String topicTreeBranch;

    /**
     * Constructor.
     *
     * @param sessionFilter the filter selecting the sessions the mapping applies to
     * @param topicTreeBranch the topic tree branch the sessions see
     */
    public BranchMappingImpl(String sessionFilter, String topicTreeBranch) {
        this.sessionFilter = sessionFilter;
        this.topicTreeBranch = topicTreeBranch;
    }

    @Override
    public final String getSessionFilter() {
        return sessionFilter;
    }

    @Override
    public final String getTopicTreeBranch() {
        return topicTreeBranch;
    }

    /**
     * Final along with hashCode, so a subclass cannot change how equality works, while the
     * instanceof test still lets a subclass instance compare equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BranchMappingImpl)) {
            return false;
        }
        final BranchMappingImpl that = (BranchMappingImpl) o;
        // Both strings are dereferenced, so the fields must be non-null; the builder rejects nulls
        // when a mapping is added.
        return sessionFilter.equals(that.sessionFilter) && topicTreeBranch.equals(that.topicTreeBranch);
    }

    @Override
    public final int hashCode() {
        // Combines the two hashes with the multiplier 31 and uses the same two fields as equals,
        // keeping the two consistent.
        return sessionFilter.hashCode() * 31 + topicTreeBranch.hashCode();
    }

    @Override
    public String toString() {
        return "BranchMapping[" + sessionFilter + " -> " + topicTreeBranch + ']';
    }
}
