package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.util.Map;
import java.util.Set;

/**
 * An immutable, thread safe, object that contains the authorisation model
 * constructed from an authorisation script.
 *
 */
public interface SecurityModel extends Model {

    /**
     * Returns a set containing the names of roles associated with anonymous
     * sessions. This set may be empty. This set is immutable.
     *
     * @return an immutable set of role names
     */
    Set<String> getDefaultAnonymousRoles();

    /**
     * Returns a set containing the names of roles associated with named
     * sessions. This set may be empty. This set is immutable.
     *
     * @return an immutable set of role names
     */
    Set<String> getDefaultNamedRoles();

    /**
     * Returns the immutable mapping of role names to global permissions.
     *
     * @return the global assignments as immutable mapping
     */
    Map<String, ImmutableEnumSet<GlobalPermission>> getGlobalAssignments();

    /**
     * Returns the immutable mapping of roles to default path permissions
     * that apply to all paths.
     *
     * @return the default path assignments as an immutable mapping
     */
    Map<String, ImmutableEnumSet<PathPermission>> getDefaultPathAssignments();

    /**
     * Returns the mapping of roles to the permissions assigned for each path.
     */
    Map<String, Map<String, ImmutableEnumSet<PathPermission>>> getPathAssignments();

    /**
     * Returns the set of isolated paths. This set is immutable.
     *
     * @return the immutable set of isolated paths
     */
    Set<String> getIsolatedPaths();

    /**
     * Returns the relation of roles. Each role contains a set with all the
     * the roles it includes directly and a set with all the roles it includes
     * transitively.
     *
     * @return the relation of roles
     */
    RoleHierarchy getRoleHierarchy();

    /**
     * Returns the mapping of roles to locking principals, for use in preventing
     * the modification of the role's definition by any principal except the
     * locking principal.  This map is immutable.
     *
     * @return the immutable mapping
     */
    Map<String, String> getRolesToLockingPrincipals();
}
