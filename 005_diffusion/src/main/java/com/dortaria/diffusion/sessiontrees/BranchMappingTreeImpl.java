/*
 * Keeps branch mapping tables in two hierarchy indexes: byPath holds each table under its session
 * tree branch, and byTarget holds, under each topic tree branch a mapping points at, the set of
 * tables that point there. put holds the object's lock while it swaps the table in byPath, unlinks
 * the old table's targets and links the new ones, then passes the branch and mappings to the
 * session path services. The lookups run without the lock and resolve a path through the tables
 * registered on it or its prefixes. sessionPathsFor turns a topic path into session paths, and
 * targetFor turns a session path into a topic using the first mapping whose filter matches the
 * session. checkPutPermissions changes no state; it only runs the access checks.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class BranchMappingTreeImpl implements BranchMappingTree {
    /**
     * Holds at most one table per session tree branch; a put with an empty mapping list drops the
     * entry, because the compute function then returns null.
     */
    private final HierarchyIndex<InternalBranchMappingTable> byPath =
        new HierarchyIndexBuilder<InternalBranchMappingTable>()
            .withParentLinks(true)
            .build();
    /**
     * Sets here are never empty, because removeFrom returns null for an empty result. A table with
     * several mappings to the same target appears once in that target's set.
     */
    private final HierarchyIndex<Set<InternalBranchMappingTable>> byTarget =
        new HierarchyIndexBuilder<Set<InternalBranchMappingTable>>()
            .withParentLinks(true)
            .build();
    /**
     * Resolves rewritten paths to topics in isPotentialSessionPathWithTargetTopic and targetFor.
     */
    private final TopicTree topicTree;

    public BranchMappingTreeImpl(TopicTree topicTree) {
        this.topicTree = topicTree;
    }

    /**
     * Needs MODIFY_TOPIC on the session tree branch, and EXPOSE_BRANCH on every target of the new
     * table and of any table it replaces. Dropping a target from a table therefore needs the same
     * right as adding one.
     */
    @Override
    public synchronized void checkPutPermissions(
        @PathPermissions(
            value = PathPermission.MODIFY_TOPIC,
            path = ".getSessionTreeBranch()") InternalBranchMappingTable table) {
        AccessControl.check(ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC), table.getSessionTreeBranch());
        table.getBranchMappings().forEach(BranchMappingTreeImpl::checkExposeBranchPermission);
        // Read under the same lock as put, so the table checked here is the one put would see if
        // no other put runs in between.
        InternalBranchMappingTable previous = byPath.find(table.getSessionTreeBranch());
        if (previous != null) {
            List<InternalBranchMapping> previousBranchMappings = previous.getBranchMappings();
            previousBranchMappings.forEach(BranchMappingTreeImpl::checkExposeBranchPermission);
        }
    }

    @Override
    public synchronized void put(SessionPathServices sessionPathServices, InternalBranchMappingTable table) {
        String sourceBranch = table.getSessionTreeBranch();
        List<InternalBranchMapping> branchMappings = table.getBranchMappings();
        // The previous table is unlinked from every target inside the compute. The new targets are
        // linked afterwards, so a branch kept across the replacement ends up holding the new table
        // and not the old one.
        byPath.compute(sourceBranch, previous -> {
            if (previous != null) {
                previous.getBranchMappings().forEach(bm ->
                    byTarget.compute(bm.getTopicTreeBranch(), e -> removeFrom(e, previous)));
            }
            return branchMappings.isEmpty() ? null : table;
        });
        // The byTarget sets are replaced by changed copies, never changed in place, so unlocked
        // readers see a complete set.
        branchMappings.forEach(bm ->
            byTarget.compute(bm.getTopicTreeBranch(), e -> setWith(e, table)));
        // Runs after both indexes are updated, with the new list, which is empty when the table
        // was removed.
        sessionPathServices.updatePotentialSessionPaths(sourceBranch, branchMappings);
    }

    private static void checkExposeBranchPermission(
        @PathPermissions(
            value = PathPermission.EXPOSE_BRANCH,
            path = ".getTopicTreeBranch()") InternalBranchMapping branchMapping) {
        AccessControl.check(ImmutableEnumSet.of(PathPermission.EXPOSE_BRANCH), branchMapping.getTopicTreeBranch());
    }

    /**
     * Example: {A, B} minus A gives a new set {B}, and {A} minus A gives null, which makes compute
     * drop the key. A missing key stays missing.
     */
    private static Set<InternalBranchMappingTable> removeFrom(
        Set<InternalBranchMappingTable> existing,
        InternalBranchMappingTable table) {

        if (existing == null) {
            return null;
        }
        else {
            Set<InternalBranchMappingTable> result = new HashSet<>(existing);
            result.remove(table);
            return result.isEmpty() ? null : result;
        }
    }

    /**
     * Adds to a copy of the existing set, or starts a new one for a first mapping.
     */
    private static Set<InternalBranchMappingTable> setWith(
        Set<InternalBranchMappingTable> existing,
        InternalBranchMappingTable table) {

        // Because the set is a HashSet, adding a table that is already present leaves the set
        // unchanged.
        Set<InternalBranchMappingTable> result = existing == null ? new HashSet<InternalBranchMappingTable>() : new HashSet<>(existing);
        result.add(table);
        return result;
    }


    /*
       The session paths for <topicPath> are found by walking up the target hierarchy from topicPath with
       reverseReduce. For every branch mapping table registered against a topic tree branch that is a prefix
       of topicPath, the session path is the concatenation of the table's session tree branch with the
       topicPath less the length of the topic tree branch.
    */
    @Override
    public Set<String> sessionPathsFor(String topicPath) {
        // Example: a table with session branch "s" on target "a" maps topic "a/b/c" to suffix
        // "/b/c" and session path "s/b/c". The first level that matches gets a fresh HashSet, and
        // later levels add into that set, so the shared emptySet seed is never written to. Returns
        // the empty set when no prefix has tables.
        return byTarget.reverseReduce(topicPath,
            Collections.emptySet(),
            (previous, branchPoint, value) -> {
                String suffix = topicPath.substring(branchPoint.length());
                return value.stream()
                    .map(bmt -> bmt.getSessionTreeBranch() + suffix)
                    .collect(Collectors.toCollection(
                        () -> previous.isEmpty()
                            ? new HashSet<>()
                            : previous
                    ));
        });
    }

    /**
     * Session filters are ignored here. Example: path "s/x" under table "s" with targets "a" and
     * "b" checks topics "a/x" and "b/x", and anyMatch stops at the first one that exists.
     */
    @Override
    public boolean isPotentialSessionPathWithTargetTopic(String path) {
        return byPath.reverseValues(path)
            .flatMap(bmt -> {
                String suffix = path.substring(bmt.getSessionTreeBranch().length());
                return bmt.getTopicTreeBranches().stream()
                           .map(branch -> branch + suffix)
                           .map(topicTree::findTopic);
            })
            .anyMatch(Objects::nonNull);
    }

    /**
     * Exact match only: a path below a mapped branch returns false.
     */
    @Override
    public boolean belongsToSourceBranch(String path) {
        return byPath.find(path) != null;
    }

    /**
     * The first matching mapping wins, in stream order of tables and then list order of mappings.
     * When no mapping matches, the session path itself is looked up as a topic path.
     */
    private Topic targetFor(
        Stream<InternalBranchMappingTable> bmts,
        String path,
        SessionProperties properties) {

        return topicTree.findTopic(bmts.flatMap(bmt -> {
                String suffix = path.substring(bmt.getSessionTreeBranch().length());
                return bmt.getBranchMappings().stream()
                    .filter(m -> m.test(properties))
                    .map(bm -> bm.getTopicTreeBranch() + suffix);
            })
            .findFirst()
            .orElse(path));
    }

    /**
     * Session properties are read on every call, so a change in properties can change the target.
     */
    @Override
    public Topic targetFor(String sessionPath, ClientSession session) {
        return targetFor(byPath.reverseValues(sessionPath), sessionPath, session.getSessionProperties());
    }

    @Override
    public BranchMappingQuery.BranchMappingsForSessionPath forSessionPath(String sessionPath) {
        // The tables are gathered once, so the returned query keeps using them even if later puts
        // change the tree.
        List<InternalBranchMappingTable> mappings = byPath.reverseValues(sessionPath).collect(Collectors.toList());
        return session -> targetFor(mappings.stream(), sessionPath, session.getSessionProperties());
    }

    @Override
    public Stream<InternalBranchMappingTable> getAll() {
        // Streams the tables held under the root path "" and its descendants.
        return byPath.descendants("");
    }

    @Override
    public InternalBranchMappingTable get(String sessionTreeBranch) {
        // Exact lookup; returns null when the branch has no table.
        return byPath.find(sessionTreeBranch);
    }
}
