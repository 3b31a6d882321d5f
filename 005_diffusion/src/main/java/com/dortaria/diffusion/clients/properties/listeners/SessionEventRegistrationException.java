package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception to indicate the session event listener registration failed.
 */
final class SessionEventRegistrationException extends CheckedDiffusionException {

    /**
     * Fixed serial version, so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 8663613635004170419L;

    private static final String PREFIX =
        "Unable to register session event listener with cluster member '";

    /**
     * Create a session event registration exception relating to a cluster member.
     *
     * @param connection the peer.
     * @param message the message.
     */
    SessionEventRegistrationException(
        ControllableClusterPeerConnection connection,
        String message) {

        // The message is the prefix, then the peer's cluster member, then " : " and the given
        // message.
        super(PREFIX + connection.getPeerClusterMember() + " : " + message);
    }
}
