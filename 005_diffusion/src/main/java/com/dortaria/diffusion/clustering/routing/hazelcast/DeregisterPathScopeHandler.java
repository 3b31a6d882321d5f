/*
 * Hazelcast entry processor that removes one server UUID from the handler set held at a single
 * path in the hierarchy index stored under a path-scope service ID. The entry is rewritten, and a
 * PathHandlerBackupProcessor carrying the new wrapper is recorded for getBackupProcessor, only
 * when a set existed at that path; otherwise the backup stays null and nothing is written.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Deregister a path scoped {@link com.dortaria.diffusion.command.services.ServiceDefinition} and
 * server UUID on the distributed map.
 */
@ThreadSafe
public final class DeregisterPathScopeHandler implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {

    private static final long serialVersionUID = 484069906220523649L;

    private final String path;
    private final String serverUuid;

    private EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> backup;

    /**
     * Create a new instance.
     *
     * @param path the topic path
     * @param serverUuid the server UUID
     */
    public DeregisterPathScopeHandler(String path, String serverUuid) {
        this.path = path;
        this.serverUuid = serverUuid;
    }

    @Override
    public Void process(Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        StringSetHierarchyIndexWrapper value = entry.getValue();
        // With no index for this service there is nothing to remove, so the entry is left
        // untouched.
        if (value == null) {
            return null;
        }

        HierarchyIndex<Set<String>> index = value.getHierarchyIndex();
        // A one-element array lets the lambda record a change, since captured locals must be
        // effectively final.
        boolean[] mutated = new boolean[1];
        index.compute(path, v -> {
            if (v != null) {
                mutated[0] = true;
                v.remove(serverUuid);
                // A set emptied by the removal is mapped to null instead of being kept, e.g. {A}
                // minus A yields null while {A, B} minus A keeps {B}.
                if (!v.isEmpty()) {
                    return v;
                }
            }
            return null;
        });
        if (mutated[0]) {
            // Only write if there has been a change
            StringSetHierarchyIndexWrapper update = new StringSetHierarchyIndexWrapper(index);
            // Setting a fresh wrapper around the edited index is what makes Hazelcast keep the
            // change.
            entry.setValue(update);
            backup = new PathHandlerBackupProcessor(update);
        }
        return null;
    }

    /**
     * @return the topic path.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the server UUID.
     */
    public String getServerUuid() {
        return serverUuid;
    }

    @Override
    public EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> getBackupProcessor() {
        return backup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeregisterPathScopeHandler that = (DeregisterPathScopeHandler) o;
        return Objects.equals(path, that.path) &&
            Objects.equals(serverUuid, that.serverUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, serverUuid);
    }

    @Override
    public String toString() {
        return DeregisterPathScopeHandler.class.getSimpleName() +
            "{path='" + path + "', serverUuid='" + serverUuid + "'}";
    }
}
