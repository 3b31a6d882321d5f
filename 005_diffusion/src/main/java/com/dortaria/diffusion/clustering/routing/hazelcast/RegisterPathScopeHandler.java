/*
 * Hazelcast entry processor that adds a server UUID to the handler set at one path of the
 * hierarchy index stored under a path-scope service ID, creating the index and the set when
 * missing. The registry runs it on one key when the local server registers a path handler; process
 * always writes a new wrapper and records a PathHandlerBackupProcessor holding it, which
 * getBackupProcessor returns afterward so backups take the finished index.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A path-scoped service that is deployed on multiple servers is represented by one entry in a distributed Hazelcast map.
 * This function registers a path-scoped {@link com.dortaria.diffusion.command.services.ServiceDefinition} and
 * server UUID on the distributed map.
 */
@ThreadSafe
public final class RegisterPathScopeHandler implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {

    private static final long serialVersionUID = 2543912034154346652L;
    /**
     * Used only when a service has no index yet; it builds indexes with hash indexing and thread
     * safety both turned off, each index being edited within one process call.
     */
    private static final HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER = new HierarchyIndexBuilder<Set<String>>()
            .withHashIndex(false)
            .withThreadSafety(false);

    private final String path;
    private final String serverUuid;

    private EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> backup;

    /**
     * Create a new instance.
     *
     * @param path the topic path
     * @param serverUuid the server UUID
     */
    public RegisterPathScopeHandler(String path, String serverUuid) {
        this.path = path;
        this.serverUuid = serverUuid;
    }

    @Override
    public Void process(final Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        StringSetHierarchyIndexWrapper wrapper = entry.getValue();
        // A missing entry starts an empty index, so the first registration for a service creates
        // it.
        HierarchyIndex<Set<String>> value = wrapper == null
                ? HIERARCHY_INDEX_BUILDER.build()
                : wrapper.getHierarchyIndex();
        // The lambda keeps any existing set or puts an empty one, and the UUID is then added to
        // the set compute returns; adding an existing UUID leaves the set unchanged, e.g. {A} plus
        // A stays {A}.
        Set<String> servers = value.compute(path, v -> v != null ? v : new HashSet<>());
        servers.add(serverUuid);
        StringSetHierarchyIndexWrapper update = new StringSetHierarchyIndexWrapper(value);
        entry.setValue(update);
        backup = new PathHandlerBackupProcessor(update);
        return null;
    }

    @Override
    public EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> getBackupProcessor() {
        return backup;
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RegisterPathScopeHandler that = (RegisterPathScopeHandler) o;
        return Objects.equals(path, that.path) &&
            Objects.equals(serverUuid, that.serverUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, serverUuid);
    }

    @Override
    public String toString() {
        return "RegisterPathScopeHandler" +
            "{path='" + path + "', serverUuid='" + serverUuid + "'}";
    }
}
