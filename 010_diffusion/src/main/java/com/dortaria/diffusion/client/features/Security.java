package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Interface that manages security credentials on behalf of this session.
 *
 */
public interface Security extends Feature {

    /**
     * Reauthenticate the session with the specified credentials.
     *
     * @param principal the authenticated principal for these credentials.
     * @param credentials the credentials.
     * @param sessionProperties the session properties to send as part of the authentication process.
     *
     * @return a {@link CompletableFuture} that will be completed with whether the change was successful when it
     * completes. If an error occurred, it will be notified exceptionally.
     *
     * @throws NullPointerException if {@code principal}, {@code credentials} or {@code sessionProperties} is
     * {@code null} {@link NullPointerException}.
     */
    CompletableFuture<Boolean> reauthenticate(String principal,
                                              Credentials credentials,
                                              Map<String, String> sessionProperties);

    /**
     * Change the principal with specified credentials. If successful, the session's permissions will change in
     * accordance with the new principal specified.
     *
     * @param principal the principal for these credentials.
     * @param credentials the credentials.
     *
     * @return a {@link CompletableFuture} that will be completed with whether the change was successful when it
     * completes. If an error occurred, it will be notified exceptionally.
     *
     * @throws NullPointerException if {@code principal} or {@code credentials} is
     * {@code null} {@link NullPointerException}.
     *
     * @deprecated use {@link #reauthenticate(String, Credentials, Map)}.
     */
    @Deprecated
    default CompletableFuture<Boolean> changePrincipal(String principal, Credentials credentials) {
        // Delegates with an empty map, so no session properties go with the change.
        // Collections.emptyMap is immutable: an implementation that tries to add to the map it
        // receives gets UnsupportedOperationException. This default adds no null checks of its
        // own, so the documented NullPointerException can only come from reauthenticate. Marked
        // deprecated; new callers should use reauthenticate directly.
        return reauthenticate(principal, credentials, Collections.emptyMap());
    }

    /**
     * Determines the global permissions that this session currently has.
     *
     * @return a {@link CompletableFuture} that completes with the set of global permissions when it completes. If an
     * error occurred, it will be notified exceptionally.
     */
    CompletableFuture<Set<GlobalPermission>> getGlobalPermissions();

    /**
     * Determines the permissions that this session currently has for a path.
     *
     * @param path the path.
     * @return a {@link CompletableFuture} that completes with the set of permissions when it completes. If an
     * error occurred, it will be notified exceptionally.
     *
     * @throws NullPointerException if {@code path} is {@code null} {@link NullPointerException}.
     */
    CompletableFuture<Set<PathPermission>> getPermissionsForPath(String path);
}
