/*
 * Holds a reduced set of canonical topic paths to replicate and accepts a path when any kept path
 * satisfies isEqualToOrParentOf against it. The constructor removes redundant entries, so queries
 * scan fewer roots. Overlapping inputs give the same answers as the full list would.
 */
package com.dortaria.diffusion.replication.topic.paths;

import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * A set of paths to replicate.
 *
 * The paths maybe under overlapping roots, but will be tested as inclusive.
 */
@Immutable
public final class InclusiveReplicationPaths implements ReplicationPaths {

    private final String[] paths;

    /**
     * Constructor.
     *
     * @param paths the paths to replicate
     */
    public InclusiveReplicationPaths(Collection<String> paths) {
        final Collection<String> canonicalPaths = new HashSet<>();

        // add the shortest paths first
        final List<String> pathsList = paths.stream()
                .map(TopicPathUtilities::canonicalisePath)
                .sorted(Comparator.comparingInt(String::length))
                .collect(Collectors.toList());

        for (String path : pathsList) {
            final Optional<String> existingCoveringPath = canonicalPaths.stream()
                    .filter(p -> ServerTopicPathUtilities.isEqualToOrParentOf(p, path))
                    .findAny();

            // A path is added only if no kept path covers it. Duplicates after canonicalisation
            // therefore collapse to one entry, because a path covers itself.
            if (!existingCoveringPath.isPresent()) {
                canonicalPaths.add(path);
            }
        }

        // Order from the set is unspecified. This does not matter, because isReplicated accepts on
        // the first match in any order.
        this.paths = canonicalPaths.toArray(new String[0]);
    }

    @Override
    public boolean isReplicated(String path) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);

        for (String p : paths) {
            if (ServerTopicPathUtilities.isEqualToOrParentOf(p, canonical)) {
                return true;
            }
        }

        // No kept root covers the path. An empty input collection leads here for every path.
        return false;
    }
}
