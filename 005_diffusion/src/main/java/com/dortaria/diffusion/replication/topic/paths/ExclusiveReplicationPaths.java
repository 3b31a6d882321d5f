/*
 * Replicates every topic path except those that fall under a configured exclusion. Exclusions are
 * canonicalised once, at construction. Each query canonicalises its path the same way, so the two
 * sides compare in one form.
 */
package com.dortaria.diffusion.replication.topic.paths;

import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Replicate everything, except for items under the given excludes.
 */
final class ExclusiveReplicationPaths implements ReplicationPaths {
    private final String[] excludedPaths;

    /**
     * Constructor.
     *
     * @param excludedPaths the paths to exclude
     */
    ExclusiveReplicationPaths(Set<String> excludedPaths) {
        this.excludedPaths = excludedPaths.stream()
            .map(TopicPathUtilities::canonicalisePath)
            .collect(Collectors.toList()).toArray(new String[0]);
    }

    @Override
    public boolean isReplicated(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);

        // A path is rejected as soon as any exclusion satisfies isEqualToOrParentOf against it.
        // With no exclusions, the path is always replicated.
        for (String excludedPath : excludedPaths) {
            if (ServerTopicPathUtilities.isEqualToOrParentOf(excludedPath, canonicalPath)) {
                return false;
            }
        }

        return true;
    }
}
