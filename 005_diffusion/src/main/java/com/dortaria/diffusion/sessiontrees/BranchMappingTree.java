package com.dortaria.diffusion.sessiontrees;

import java.util.stream.Stream;

/**
 * The branch mapping tables, indexed by session tree branch and by topic tree branch.
 */
public interface BranchMappingTree extends BranchMappingQuery {

    /**
     * Checks that the caller may put a table, replacing any table of the same session tree
     * branch.
     *
     * @param table the table
     */
    void checkPutPermissions(InternalBranchMappingTable table);

    /**
     * Puts a table, replacing any table of the same session tree branch; a table without
     * mappings removes it.
     *
     * @param sessionPathServices told of the new mappings of the session tree branch
     * @param table the table
     */
    void put(SessionPathServices sessionPathServices, InternalBranchMappingTable table);

    /**
     * @return all the tables
     */
    Stream<InternalBranchMappingTable> getAll();

    /**
     * @param sessionTreeBranch a session tree branch
     * @return the table of the branch, or of its closest ancestor that has one, or null
     */
    InternalBranchMappingTable get(String sessionTreeBranch);
}
