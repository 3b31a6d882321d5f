/*
 * Hazelcast entry processor that removes one server UUID from the set of servers stored under a
 * global-scope service ID; the registry runs it on one key when the local server deregisters, and
 * on every entry when a server is removed. process edits the set and records a
 * GlobalHandlerBackupProcessor holding the result, which getBackupProcessor then returns so backup
 * replicas store the same set.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Deregister a {@link com.dortaria.diffusion.command.services.ServiceDefinition} and
 * server UUID on the distributed map.
 */
@ThreadSafe
public final class DeregisterGlobalScopeHandler implements EntryProcessor<Integer, Set<String>, Void> {
    private static final long serialVersionUID = 5945061334363274957L;

    private final String theServerUuid;

    private EntryProcessor<Integer, Set<String>, Void> backup;

    /**
     * Create a new instance.
     *
     * @param serverUuid the server UUID
     */
    public DeregisterGlobalScopeHandler(String serverUuid) {
        theServerUuid = serverUuid;
    }

    @Override
    public Void process(final Map.Entry<Integer, Set<String>> entry) {
        Set<String> value = entry.getValue();
        // A missing entry becomes an empty set that is written back, so the key is present
        // afterwards rather than absent.
        if (value == null) {
            value = new HashSet<>();
        }
        value.remove(theServerUuid);
        entry.setValue(value);
        // Example: {A, B} minus A stores {B}, and the backup is told to store {B}.
        backup = new GlobalHandlerBackupProcessor(value);
        return null;
    }

    @Override
    public EntryProcessor<Integer, Set<String>, Void> getBackupProcessor() {
        return backup;
    }

    /**
     * @return the server UUID.
     */
    public String getServerUuid() {
        return theServerUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeregisterGlobalScopeHandler that = (DeregisterGlobalScopeHandler) o;
        return Objects.equals(theServerUuid, that.theServerUuid) &&
            Objects.equals(backup, that.backup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServerUuid, backup);
    }

    @Override
    public String toString() {
        return DeregisterGlobalScopeHandler.class.getSimpleName() +
            "{theServerUuid='" + theServerUuid + "'}";
    }
}
