/*
 * Hazelcast backup entry processor that carries the hierarchy index wrapper produced on the
 * primary and sets it as the backup entry's value, so replicas copy the primary's result instead
 * of re-running the register or deregister logic. The three path-scope processors create it in
 * process and return it from getBackupProcessor.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents the handlers for a topic path and its descendants.
 *
 */
@Immutable
public class PathHandlerBackupProcessor implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {
    private static final long serialVersionUID = -3385404056263782270L;

    private final transient StringSetHierarchyIndexWrapper stringSetHierarchyIndex;

    /**
     * Create a new instance.
     *
     * @param stringSetHierarchyIndex the topic hierarchy index
     */
    public PathHandlerBackupProcessor(StringSetHierarchyIndexWrapper stringSetHierarchyIndex) {
        this.stringSetHierarchyIndex = stringSetHierarchyIndex;
    }

    @Override
    public Void process(Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        // The entry's prior value is ignored; the carried wrapper replaces it whole, so applying
        // it twice gives the same result.
        entry.setValue(stringSetHierarchyIndex);
        return null;
    }

    /**
     * @return the topic hierarchy index.
     */
    public StringSetHierarchyIndexWrapper getStringSetHierarchyIndex() {
        return stringSetHierarchyIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PathHandlerBackupProcessor that = (PathHandlerBackupProcessor) o;
        // Equality and hash depend only on the carried wrapper.
        return Objects.equals(stringSetHierarchyIndex, that.stringSetHierarchyIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringSetHierarchyIndex);
    }

    @Override
    public String toString() {
        return "TopicHandlerBackupProcessor" +
            "{stringSetHierarchyIndex=" + stringSetHierarchyIndex + "}";
    }
}
