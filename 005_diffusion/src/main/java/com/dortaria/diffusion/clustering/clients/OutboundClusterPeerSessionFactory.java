package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.clustering.ClusterMember;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Outbound factory for cluster peer sessions.
 *
 */
public interface OutboundClusterPeerSessionFactory {

    /**
     * Construct a session to the specified cluster member.
     *
     * @param remoteMember the remote service
     * @param disconnectionListener will be used to notify upon disconnection
     * @return a future completing with the session
     */
    CompletableFuture<ClusterPeerSession> connect(
        ClusterMember remoteMember,
        Consumer<ClusterPeerSession> disconnectionListener);

}
