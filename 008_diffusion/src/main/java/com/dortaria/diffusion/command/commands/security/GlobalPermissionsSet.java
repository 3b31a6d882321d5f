/*
 * Holds the global permissions of a session as one set, with equality, hashing and text all taken
 * from that set.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The set of global permissions that a session holds.
 */
@Immutable
public final class GlobalPermissionsSet {

    private final Set<GlobalPermission> thePermissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions
     */
    public GlobalPermissionsSet(Set<GlobalPermission> permissions) {
        thePermissions = permissions;
    }

    /**
     * @return the permissions
     */
    public Set<GlobalPermission> getPermissions() {
        return thePermissions;
    }

    @Override
    public int hashCode() {
        // Delegating to the set means two instances whose sets hold the same elements are equal
        // and hash alike, whatever Set class each uses; the set must not be null.
        return thePermissions.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj ||
            obj instanceof GlobalPermissionsSet && thePermissions.equals(((GlobalPermissionsSet) obj).thePermissions);
    }

    @Override
    public String toString() {
        return "GlobalPermissionsSet " + thePermissions;
    }
}
