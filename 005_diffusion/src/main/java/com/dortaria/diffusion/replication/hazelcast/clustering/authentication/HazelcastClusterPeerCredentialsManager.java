/*
 * Issues one-time credentials for cluster peers and checks them against a map that every node
 * shares. generateCredentials makes a random principal and password, stores only the password hash
 * under the principal, and hands back the plain credentials. checkCredentials removes the
 * principal's entry and compares the offered password with the removed hash, so a successful check
 * also consumes the credentials. CredentialsMapConfigurator in this document sets a 30-second time
 * to live on this map, so credentials that are never checked also disappear.
 */
package com.dortaria.diffusion.replication.hazelcast.clustering.authentication;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.clustering.authentication.ClusterPeerCredentialsManager;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link ClusterPeerCredentialsManager} for Hazelcast
 * clients.
 */
public final class HazelcastClusterPeerCredentialsManager
    implements ClusterPeerCredentialsManager {

    /**
     * Name of the map in Hazelcast holding the cluster peer credentials.
     */
    static final String SERVER_PEER_CREDENTIALS = "df.hz.psc";

    /**
     * Used only to hash newly generated passwords; checking goes through the stored PasswordHash
     * itself.
     */
    private final PasswordSchemes passwordSchemes;
    private final IMap<String, PasswordHash> credentialsMap;

    /**
     * Constructor.
     *
     * @param passwordSchemes the password schemes to use when
     * hashing/validating passwords
     * @param instance the Hazelcast instance
     */
    public HazelcastClusterPeerCredentialsManager(
            PasswordSchemes passwordSchemes,
            HazelcastInstance instance) {
        this.passwordSchemes = passwordSchemes;
        // Looked up once by name; every node using the same name sees the same entries.
        this.credentialsMap =
                instance.getMap(SERVER_PEER_CREDENTIALS);
    }

    @Override
    public CompletableFuture<Void> checkCredentials(
            String principal,
            Credentials credentials) {
        // Only plain-password credentials can be compared with a stored hash, so any other type
        // fails at once without touching the map.
        if (!Credentials.Type.PLAIN_PASSWORD.equals(credentials.getType())) {
            final CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(
                    new IllegalArgumentException(
                            "Authentication failed"));
            return future;
        }
        try {
            // Removing rather than reading makes lookup and consumption one atomic step: a second
            // check with the same principal finds no entry and fails.
            return credentialsMap.removeAsync(principal)
                    .toCompletableFuture()
                    .thenApply(
                    passwordHash -> {
                        // The credentials' bytes are decoded as UTF-8 to rebuild the password
                        // string that generateCredentials hashed.
                        if (passwordHash == null ||
                            !passwordHash.checkPassword(
                                CharsetUtils.bytesUTF8ToString(credentials.toBytes()))) {
                            // Thrown inside thenApply, so it completes the returned future
                            // exceptionally with the same message as a wrong credential type.
                            throw new IllegalArgumentException(
                                    "Authentication failed");
                        }
                        return null;
                    });
        } catch (final HazelcastInstanceNotActiveException e) {
            // When the instance is no longer active, a new future is returned that this method
            // never completes.
            return new CompletableFuture<>();
        }
    }

    @Override
    public CompletableFuture<Pair<String, Credentials>>
            generateCredentials() {
        // Principal and password are independent random UUIDs; the principal is the map key.
        final String principal = UUID.randomUUID().toString();
        final String password = UUID.randomUUID().toString();
        final Credentials credentials =
                CredentialsImpl.createPasswordCredentials(password);
        // Only the hash is stored in the map; the plain password leaves this method only inside
        // the returned pair.
        final PasswordHash passwordHash = passwordSchemes.hashPassword(password);
        try {
            // The pair is returned only after the put completes, so a peer cannot present the
            // credentials before they can be checked; any previous hash under the key is ignored.
            return credentialsMap.putAsync(principal, passwordHash)
                    .toCompletableFuture()
                    .thenApply(oldHash -> Pair.of(principal, credentials));
        } catch (final HazelcastInstanceNotActiveException e) {
            return new CompletableFuture<>();
        }
    }

}
