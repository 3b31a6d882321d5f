/*
 * Provides shared, ready-built sets holding every global permission and every path permission, so
 * callers can name all permissions without building an enum set each time.
 */
package com.dortaria.diffusion.server.security.authorisation.annotations;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;

import net.jcip.annotations.Immutable;

/**
 * Common sets of permissions.
 */
@Immutable
public final class PermissionSets {

    /**
     * Private, so the class serves only as a holder of these constants.
     */
    private PermissionSets() {
        // private constructor
    }

    /**
     * All the global permissions.
     */
    public static final ImmutableEnumSet<GlobalPermission> ALL_GLOBAL_PERMISSIONS =
            ImmutableEnumSet.allOf(GlobalPermission.class);

    /**
     * All the path permissions.
     */
    public static final ImmutableEnumSet<PathPermission> ALL_PATH_PERMISSIONS =
            ImmutableEnumSet.allOf(PathPermission.class);
}
