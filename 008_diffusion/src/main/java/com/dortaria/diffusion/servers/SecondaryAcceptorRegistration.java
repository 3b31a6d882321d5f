package com.dortaria.diffusion.servers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Registration of a secondary acceptor, identified by remote server name and request id.
 *
 */
@Immutable
public class SecondaryAcceptorRegistration {

    private final String theServerName;
    private final String theRequestId;

    /**
     * @param serverName - associated identity of the remote server
     * @param requestId - the requestId for this registration
     */
    public SecondaryAcceptorRegistration(
            final String serverName,
            final String requestId) {

        // Neither field is checked for null, but equals dereferences both, so both must be
        // non-null.
        theServerName = serverName;
        theRequestId = requestId;
    }

    /**
     * @return  the remote server associated with this request
     */
    public String getServerName() {
        return theServerName;
    }

    /**
     * @return the requestId for this registration
     */
    public String getRequestId() {
        return theRequestId;
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares.
        return Objects.hash(theServerName, theRequestId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecondaryAcceptorRegistration)) {
            return false;
        }
        final SecondaryAcceptorRegistration other = (SecondaryAcceptorRegistration) obj;
        // Both the server name and the request id must match, so two registrations for one server
        // with different ids are distinct.
        return theServerName.equals(other.theServerName) && theRequestId.equals(other.theRequestId);
    }

    @Override
    public String toString() {
        return "SecondaryAcceptorRegistration [Server Name=" + theServerName + ", Request Id=" + theRequestId + "]";
    }
}
