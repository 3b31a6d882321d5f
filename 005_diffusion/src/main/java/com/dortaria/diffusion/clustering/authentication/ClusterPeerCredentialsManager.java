package com.dortaria.diffusion.clustering.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletableFuture;

/**
 * Manages authentication credentials between cluster peers.
 *
 */
public interface ClusterPeerCredentialsManager {

    /**
     * Persistent session property to store a peer server UUID.
     */
    String SERVER_UUID_PROPERTY = "SERVER_UUID";

    /**
     * Validates expected credentials from a cluster peer. If the credentials
     * are not recognised, the operation should fail.
     *
     * @param peerUuid
     *            UUID of the peer session
     * @param providedCredentials
     *            credentials
     * @return {@link CompletableFuture} to get async result
     */
    CompletableFuture<Void> checkCredentials(String peerUuid, Credentials providedCredentials);

    /**
     * Generates credentials of peer used for authentication of outbound
     * connections. This may either provide credentials that are contained in
     * server configuration or may generate new credentials.
     *
     * @return {@link CompletableFuture} to get async result
     */
    CompletableFuture<Pair<String, Credentials>> generateCredentials();

}
