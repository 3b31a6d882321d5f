/*
 * Wraps the list of remote servers that is returned to a client. Equality and hash code come from
 * that list alone, so two results holding equal servers in the same order are equal.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The remote servers listed for a client.
 */
@Immutable
public final class ListRemoteServersResult {

    private final List<RemoteServers.RemoteServer> theServers;

    /**
     * Constructor.
     *
     * @param servers the remote servers
     */
    public ListRemoteServersResult(List<RemoteServers.RemoteServer> servers) {
        // Collections.unmodifiableList wraps the list and does not copy it. A later change to the
        // caller's list still shows through. A null list throws NullPointerException.
        theServers = Collections.unmodifiableList(servers);
    }

    /**
     * @return the remote servers
     */
    public List<RemoteServers.RemoteServer> getServers() {
        return theServers;
    }

    @Override
    public int hashCode() {
        return theServers.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) is false. The class is final, so no
        // subclass can make equality one-sided.
        return obj instanceof ListRemoteServersResult && theServers.equals(((ListRemoteServersResult) obj).theServers);
    }

    @Override
    public String toString() {
        return "ListRemoteServersResult " + theServers;
    }
}
