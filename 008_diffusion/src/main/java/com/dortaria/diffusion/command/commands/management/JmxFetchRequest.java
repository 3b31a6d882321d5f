package com.dortaria.diffusion.command.commands.management;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request for the values of the MBeans with the given object names, from
 * this server or from every server of the cluster.
 */
@Immutable
public final class JmxFetchRequest {

    private final List<String> theObjectNames;
    private final boolean isClustered;

    /**
     * Constructor.
     *
     * @param objectNames the object names, which may be patterns
     * @param clustered true to fetch from every server of the cluster
     */
    public JmxFetchRequest(List<String> objectNames, boolean clustered) {
        theObjectNames = objectNames;
        isClustered = clustered;
    }

    public List<String> getObjectNames() {
        return theObjectNames;
    }

    public boolean isClustered() {
        return isClustered;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theObjectNames, isClustered);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JmxFetchRequest)) {
            return false;
        }
        final JmxFetchRequest other = (JmxFetchRequest) obj;
        return isClustered == other.isClustered && theObjectNames.equals(other.theObjectNames);
    }

    @Override
    public String toString() {
        return "JmxFetchRequest [ObjectNames=" + theObjectNames + ", Clustered=" + isClustered + "]";
    }
}
