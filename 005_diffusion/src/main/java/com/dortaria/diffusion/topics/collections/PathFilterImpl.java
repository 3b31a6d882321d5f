/*
 * Filters paths with a Boolean hierarchy index whose default is FALSE; test returns whatever the
 * index finds for a path. include first gives each end path its own entry, keeping TRUE only where
 * it was stored at that exact path, and then recomputes the region below start with the end set as
 * the predicate.
 */
package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
@SuppressFBWarnings({ "NP_BOOLEAN_RETURN_NULL", "RC_REF_COMPARISON_BAD_PRACTICE_BOOLEAN" })
public final class PathFilterImpl implements PathFilter {

    private final HierarchyIndex<Boolean> index
        = new HierarchyIndexBuilder<Boolean>().withThreadSafety(false).withDefaultValue(Boolean.FALSE).build();

    @Override
    public boolean test(String path) {
        return index.find(path);
    }

    public boolean isEmpty() {
        return index.isEmpty();
    }

    // Each end must lie below start, otherwise IllegalArgumentException is thrown, by which point
    // ends visited earlier in the set's iteration order are already updated.
    public void include(String start, Set<String> ends) {
        ends.forEach(e -> {
            if (!ServerTopicPathUtilities.isParentOf(start, e)) {
                throw new IllegalArgumentException(start + " is not a parent path of " + e);
            }
            else {
                index.findAndCompute(e, (existingPath, existingValue) -> {
                    // An inherited TRUE entry is cleared unless it is at the end path itself
                    if (existingValue == Boolean.TRUE) {
                        return existingPath.equals(e) ? Boolean.TRUE : null;
                    }
                    else {
                        return Boolean.FALSE;
                    }
                });
            }
        });

        index.recomputeRegion(start, ends::contains, (path, existingValue) -> Boolean.TRUE,
            (path, existingValue) -> null);
    }
}
