package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A back-up copy of a set of server UUIDs that define the handler of a request routed using a
 * {@link com.dortaria.diffusion.command.services.ServiceDefinition}.
 *
 */
@Immutable
public final class GlobalHandlerBackupProcessor implements EntryProcessor<Integer, Set<String>, Void> {
    private static final long serialVersionUID = 2771093378663323136L;

    private final Set<String> theServerUuids;

    /**
     * Create a new instance.
     *
     * @param serverUuids set of server UUIDs that define the handler
     */
    public GlobalHandlerBackupProcessor(Set<String> serverUuids) {
        // The set is kept as given, without copying.
        this.theServerUuids = serverUuids;
    }


    @Override
    public Void process(final Map.Entry<Integer, Set<String>> entry) {
        // This overwrites rather than merges, so the replica ends with exactly the primary's set
        // whatever it held before, and applying it twice gives the same result.
        entry.setValue(theServerUuids);
        return null;
    }

    /**
     * @return the set of server UUIDs.
     */
    public Set<String> getServerUuids() {
        return theServerUuids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlobalHandlerBackupProcessor that = (GlobalHandlerBackupProcessor) o;
        return Objects.equals(theServerUuids, that.theServerUuids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServerUuids);
    }

    @Override
    public String toString() {
        return "ServerHandlerBackupProcessor" +
            "{theServerUuids=" + theServerUuids + "}";
    }
}
