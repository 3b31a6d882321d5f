/*
 * Immutable value carrying a list of session tree branch names, compared, hashed and printed
 * through that list, so two values with the same branches in the same order are equal.
 */
package com.dortaria.diffusion.sessiontrees;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The session tree branches that have branch mapping tables.
 */
@Immutable
public final class SessionTreeBranchList {

    private final List<String> sessionTreeBranches;

    /**
     * Constructor.
     *
     * @param sessionTreeBranches the session tree branches
     */
    public SessionTreeBranchList(List<String> sessionTreeBranches) {
        // Wraps the given list in a read-only view, so callers of getSessionTreeBranches cannot
        // modify it.
        this.sessionTreeBranches = Collections.unmodifiableList(sessionTreeBranches);
    }

    /**
     * @return the session tree branches
     */
    public List<String> getSessionTreeBranches() {
        return sessionTreeBranches;
    }

    @Override
    public boolean equals(Object o) {
        return this == o
            || o instanceof SessionTreeBranchList
            && sessionTreeBranches.equals(((SessionTreeBranchList) o).sessionTreeBranches);
    }

    @Override
    public int hashCode() {
        return sessionTreeBranches.hashCode();
    }

    @Override
    public String toString() {
        // Prints as the class name followed by the list's own bracketed form, for example
        // SessionTreeBranchList[a, b].
        return "SessionTreeBranchList" + sessionTreeBranches;
    }
}
