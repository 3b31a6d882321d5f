package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A service that is deployed on multiple servers is represented by one entry in a distributed Hazelcast map.
 * This function registers a {@link com.dortaria.diffusion.command.services.ServiceDefinition} and
 * server UUID on the distributed map.
 */
@ThreadSafe
public final class RegisterGlobalScopeHandler implements EntryProcessor<Integer, Set<String>, Void> {

    private static final long serialVersionUID = -2096552628964152181L;

    private final String theServerUuid;

    private EntryProcessor<Integer, Set<String>, Void> backup;

    /**
     * Create a new instance.
     *
     * @param serverUuid the server UUID
     */
    public RegisterGlobalScopeHandler(String serverUuid) {
        theServerUuid = serverUuid;
    }

    @Override
    public Void process(final Map.Entry<Integer, Set<String>> entry) {
        Set<String> value = entry.getValue();
        // The first registration for a service creates its set.
        if (value == null) {
            value = new HashSet<>();
        }
        // Adding a UUID that is already present changes nothing, so repeated registration by one
        // server keeps one entry.
        value.add(theServerUuid);
        // The set was changed in place, so it must be written back with setValue for Hazelcast to
        // keep the change.
        entry.setValue(value);
        // The backup is built inside process, so getBackupProcessor returns null until process has
        // run. Replicas then receive the resulting set rather than the add.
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
        RegisterGlobalScopeHandler that = (RegisterGlobalScopeHandler) o;
        return Objects.equals(theServerUuid, that.theServerUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServerUuid);
    }

    @Override
    public String toString() {
        return "RegisterGlobalScopeHandlerProcessor" +
            "{theServerUuid='" + theServerUuid + "'}";
    }
}
