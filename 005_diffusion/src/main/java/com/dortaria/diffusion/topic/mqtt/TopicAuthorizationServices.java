package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

/**
 * Service for authorising topic operations.
 */
public interface TopicAuthorizationServices {

    /**
     * Check if principal is owner of topic or has specified permissions.
     *
     * @param caller - Principal making authorisation request.
     * @param path - Topic path.
     * @param permissions - Permissions to check.
     * @return {@code true} if owner or has the permissions, or {@code false} otherwise.
     */
    boolean isOwnerOrHasPermissions(
            AuthenticatedPrincipal caller,
            String path,
            ImmutableEnumSet<PathPermission> permissions);

}
