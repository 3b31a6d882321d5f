package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A wrapper around the HierarchyIndex which implements equals / hashcode.
 *
 */
@ThreadSafe
public class StringSetHierarchyIndexWrapper {
    private final HierarchyIndex<Set<String>> hierarchyIndex;

    /**
     * Constructor.
     *
     * @param hierarchyIndex the hierarchy index
     */
    public StringSetHierarchyIndexWrapper(final HierarchyIndex<Set<String>> hierarchyIndex) {
        this.hierarchyIndex = Objects.requireNonNull(hierarchyIndex, "hierarchy index is null");
    }

    /**
     * Flattens the hierarchy index in to a map.
     *
     * @return a map containing the hierarchy index entries
     */
    public Map<String, Set<String>> asMap() {
        final Map<String, Set<String>> map = new HashMap<>();
        hierarchyIndex.forEach(map::put);
        return map;
    }

    /**
     * @return the hierarchy index
     */
    public HierarchyIndex<Set<String>> getHierarchyIndex() {
        return hierarchyIndex;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringSetHierarchyIndexWrapper)) {
            return false;
        }
        final StringSetHierarchyIndexWrapper that = (StringSetHierarchyIndexWrapper) o;
        // Equality compares the flattened entries, not the index instances, so two wrappers over
        // separately built indexes with the same keys and value sets are equal. Each call builds
        // two fresh maps, so the cost grows with index size.
        return asMap().equals(that.asMap());
    }

    @Override
    public int hashCode() {
        // Hashes the same flattened map that equals compares, so equal wrappers always give equal
        // hash codes.
        return Objects.hash(asMap());
    }

    @Override
    public String toString() {
        return "StringSetHierarchyIndexWrapper{" +
            "hierarchyIndex=" + hierarchyIndex +
            '}';
    }
}
