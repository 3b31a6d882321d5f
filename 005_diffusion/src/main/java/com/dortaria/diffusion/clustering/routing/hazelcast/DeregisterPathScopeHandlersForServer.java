/*
 * Hazelcast entry processor that the registry runs on every path-scope entry when a server is
 * removed; it strips that server's UUID from each handler set the index's recompute visits. Unlike
 * DeregisterPathScopeHandler, it writes the entry and records a PathHandlerBackupProcessor
 * whenever an index was present, even if the UUID appeared nowhere.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Deregister all entries for a server.
 *
 */
@ThreadSafe
public final class DeregisterPathScopeHandlersForServer
        implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {

    private static final long serialVersionUID = 621865771111738610L;

    private final String serverUuid;

    private PathHandlerBackupProcessor backup;

    /**
     * Create a new instance.
     *
     * @param serverUuid the server UUID
     */
    public DeregisterPathScopeHandlersForServer(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    @Override
    public Void process(final Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        StringSetHierarchyIndexWrapper value = entry.getValue();
        // An absent index leaves the entry alone and the backup null.
        if (value == null) {
            return null;
        }

        HierarchyIndex<Set<String>> index = value.getHierarchyIndex();
        // Each set loses the UUID and is replaced by null once empty; for example {S1, S2} with S1
        // removed keeps {S2}, while {S1} becomes null.
        index.recompute(set -> {
            set.remove(serverUuid);
            return set.isEmpty() ? null : set;
        });

        StringSetHierarchyIndexWrapper update = new StringSetHierarchyIndexWrapper(index);
        entry.setValue(update);
        // getBackupProcessor returns this only after process has run on the primary.
        backup = new PathHandlerBackupProcessor(update);
        return null;
    }

    @Override
    public EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> getBackupProcessor() {
        return backup;
    }

    /**
     * @return the server UUID.
     */
    public String getServerUuid() {
        return serverUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeregisterPathScopeHandlersForServer that = (DeregisterPathScopeHandlersForServer) o;
        return Objects.equals(serverUuid, that.serverUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverUuid);
    }

    @Override
    public String toString() {
        return "DeregisterPathScopeHandlerForServer" +
            "{serverUuid='" + serverUuid + "'}";
    }
}
