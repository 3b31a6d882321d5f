/*
 * Holds the path permissions of a session as one set, with equality, hashing and text all taken
 * from that set.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The set of path permissions that a session holds.
 */
@Immutable
public final class PathPermissionsSet {

    private final Set<PathPermission> thePermissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions
     */
    public PathPermissionsSet(Set<PathPermission> permissions) {
        thePermissions = permissions;
    }

    /**
     * @return the permissions
     */
    public Set<PathPermission> getPermissions() {
        return thePermissions;
    }

    @Override
    public int hashCode() {
        return thePermissions.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another PathPermissionsSet whose set has the same elements, by the Set
        // contract, so it is never equal to a GlobalPermissionsSet, even when both are empty.
        return this == obj ||
            obj instanceof PathPermissionsSet && thePermissions.equals(((PathPermissionsSet) obj).thePermissions);
    }

    @Override
    public String toString() {
        return "PathPermissionsSet " + thePermissions;
    }
}
