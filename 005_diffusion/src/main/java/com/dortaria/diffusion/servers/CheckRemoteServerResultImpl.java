package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of checking the connection to a remote server: its state and,
 * if it is not connected, why.
 */
@Immutable
public final class CheckRemoteServerResultImpl implements RemoteServers.CheckRemoteServerResult {

    private final ConnectionState theConnectionState;
    private final String theFailureMessage;

    /**
     * Constructor.
     *
     * @param connectionState the state of the connection
     * @param failureMessage why the connection failed, or an empty string
     */
    public CheckRemoteServerResultImpl(ConnectionState connectionState, String failureMessage) {
        theConnectionState = connectionState;
        theFailureMessage = failureMessage;
    }

    /**
     * @return the state of the connection
     */
    public ConnectionState getConnectionState() {
        return theConnectionState;
    }

    /**
     * @return why the connection failed, or an empty string
     */
    public String getFailureMessage() {
        return theFailureMessage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theConnectionState, theFailureMessage);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CheckRemoteServerResultImpl)) {
            return false;
        }
        final CheckRemoteServerResultImpl other = (CheckRemoteServerResultImpl) obj;
        return theConnectionState == other.theConnectionState &&
            Objects.equals(theFailureMessage, other.theFailureMessage);
    }

    @Override
    public String toString() {
        return "CheckRemoteServerResult [" + theConnectionState + ", " + theFailureMessage + "]";
    }
}
