package com.dortaria.diffusion.command.sender;

/**
 * Factory that can create peer sessions given a peer state.
 *
 */
public interface PeerSessionFactory<C> {

    /**
     * Create a new peer session for the given peer state.
     *
     * @param peerState A peer state
     * @return A new peer session
     */
    PeerSession createSession(C peerState);
}
