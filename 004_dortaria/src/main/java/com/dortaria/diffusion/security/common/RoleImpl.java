package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.util.Objects;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A role for DiffusionServer's security model, mapped to a named set of
 * permissions.
 *
 *
 */
@Immutable
public final class RoleImpl implements SecurityControl.Role {

    /*
     * The role name
     */
    private final String theName;

    /*
     * The global permissions
     */
    private final Set<GlobalPermission> theGlobalPermissions;

    /*
     * The default topic permissions
     */
    private final Set<PathPermission> theDefaultPathPermissions;

    /*
     * The custom topic permissions
     */
    private final Map<String, Set<PathPermission>> thePathPermissions;

    /*
     * The included roles
     */
    private final Set<String> theIncludedRoles;

    /*
     * The principal that holds the lock on the role, or null
     */
    private final String theLockingPrincipal;

    /**
     * Constructor.
     * @param name the role name
     * @param globalPermissions the global permissions
     * @param defaultPathPermissions the default topic permissions
     * @param topicPermissions the custom topic permissions
     * @param includedRoles the included roles
     * @param lockingPrincipal the principal that holds the lock on the role, or null
     */
    @SuppressWarnings("unchecked")
    public RoleImpl(
        String name,
        Set<GlobalPermission> globalPermissions,
        Set<PathPermission> defaultPathPermissions,
        Map<String, Set<PathPermission>> topicPermissions,
        Collection<String> includedRoles,
        String lockingPrincipal) {
        // The name is required. topicPermissions must also be non-null, because its size is read
        // below.
        theName = Objects.requireNonNull(name);
        theGlobalPermissions = ImmutableSet.from(globalPermissions);
        theDefaultPathPermissions = ImmutableSet.from(defaultPathPermissions);

        // A new map is built so that later changes to the caller's map do not reach this role.
        // Each value set is passed through ImmutableSet.from.
        final Map<String, Set<PathPermission>> tempMap =
            new HashMap<>(topicPermissions.size());
        for (final Map.Entry<String, Set<PathPermission>> entry
            : topicPermissions.entrySet()) {
            // The unchecked suppression on the constructor covers this cast.
            tempMap.put(
                entry.getKey(),
                (Set<PathPermission>) ImmutableSet.from(entry.getValue()));
        }
        // Wrapping the private map lets getPathPermissions return the field directly without
        // callers being able to change it through the result.
        thePathPermissions = Collections.unmodifiableMap(tempMap);
        theIncludedRoles = ImmutableSet.from(includedRoles);
        theLockingPrincipal = lockingPrincipal;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public Set<GlobalPermission> getGlobalPermissions() {
        return theGlobalPermissions;
    }

    @Override
    public Set<PathPermission> getDefaultPathPermissions() {
        return theDefaultPathPermissions;
    }

    @Override
    public Map<String, Set<PathPermission>> getPathPermissions() {
        return thePathPermissions;
    }

    @Override
    public Set<String> getIncludedRoles() {
        return theIncludedRoles;
    }

    @Override
    public Optional<String> getLockingPrincipal() {
        return Optional.ofNullable(theLockingPrincipal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            theName,
            theGlobalPermissions,
            theDefaultPathPermissions,
            thePathPermissions,
            theIncludedRoles,
            theLockingPrincipal);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RoleImpl other = (RoleImpl) obj;
        // Two roles are equal only when the name, all four collections and the locking principal
        // match. A role with the same name but one changed permission is a different role.
        return
            theName.equals(other.theName) &&
            theGlobalPermissions.equals(other.theGlobalPermissions) &&
            theDefaultPathPermissions.equals(other.theDefaultPathPermissions) &&
            thePathPermissions.equals(other.thePathPermissions) &&
            theIncludedRoles.equals(other.theIncludedRoles) &&
            Objects.equals(theLockingPrincipal, other.theLockingPrincipal);
    }

    @Override
    public String toString() {
        return
            new StringBuilder("Name=")
            .append(theName)
            .append(", Global Permissions=")
            .append(theGlobalPermissions)
            .append(", Default Topic Permissions=")
            .append(theDefaultPathPermissions)
            .append(", Topic Permissions=")
            .append(thePathPermissions)
            .append(", Included Roles=")
            .append(theIncludedRoles)
            .append(", Locking Principal=")
            .append(theLockingPrincipal)
            .toString();
    }
}
