/*
 * Holds one fixed security configuration: the default roles for anonymous and named sessions,
 * global and per-path permission assignments, the role hierarchy, role locks and isolated paths.
 * The constructor copies each input map into an unmodifiable map that keeps the source's iteration
 * order. It also calls each path-assignment supplier once, so the model keeps what the suppliers
 * returned at that moment. The getters hand back these stored maps and sets. serialise replays the
 * whole state as security DSL commands in a fixed section order, and equals and hashCode compare
 * all eight fields.
 */
package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link SecurityModel}.
 */
@Immutable
public final class SecurityModelImpl implements SecurityModel {

    private final Set<String> theDefaultAnonymousRoles;
    private final Set<String> theDefaultNamedRoles;
    /**
     * Its keys are passed as the first argument to setPermissions in serialise.
     */
    private final Map<String, ImmutableEnumSet<GlobalPermission>> theGlobalAssignments; // immutable copy
    private final Map<String, ImmutableEnumSet<PathPermission>> theDefaultPathAssignments; // immutable copy
    /**
     * The outer key is the path and the inner map comes from a supplier's result. That inner map
     * is stored exactly as the supplier returned it; the constructor does not copy it.
     */
    private final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> thePathAssignments; // immutable copy
    private final RoleHierarchy theRoleHierarchy;
    private final Map<String, String> rolesToLockingPrincipals; // immutable copy
    private final Set<String> isolatedPaths; // immutable

    /**
     * Constructor
     * 
     * @param defaultAnonymousRoles
     *            the default roles for anonymous sessions
     * @param defaultNamedRoles
     *            the default roles for named sessions
     * @param globalAssignments
     *            role-to-global-permissions
     * @param defaultPathAssignments
     *            role-to-default-path-permissions
     * @param pathAssignments
     *            path-to-(role-to-path-permissions)
     * @param roleHierarchy
     *            the role hierarchy
     * @param rolesToLockingPrincipals
     *            role to principal which must approve changes
     * @param isolatedPaths
     *            the isolated paths
     */
    public SecurityModelImpl(
        final Set<String> defaultAnonymousRoles,
        final Set<String> defaultNamedRoles,
        final Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments,
        final Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments,
        final Map<String, ? extends Supplier<Map<String, ImmutableEnumSet<PathPermission>>>> pathAssignments,
        final RoleHierarchy roleHierarchy,
        final Map<String, String> rolesToLockingPrincipals,
        final Set<String> isolatedPaths) {

        this.theDefaultAnonymousRoles = ImmutableSet.from(defaultAnonymousRoles);
        this.theDefaultNamedRoles = ImmutableSet.from(defaultNamedRoles);
        // immutableCopyOf reads original.entrySet(), so a null map argument fails here with a
        // NullPointerException.
        this.theGlobalAssignments = immutableCopyOf(globalAssignments);
        this.theDefaultPathAssignments = immutableCopyOf(defaultPathAssignments);
        // Supplier::get runs once for each path during construction. Changes the suppliers would
        // report later are not seen by this model.
        this.thePathAssignments = immutableCopyOf(pathAssignments, Supplier::get);
        // This is the only argument that is explicitly null-checked. The hierarchy object is
        // stored as given.
        this.theRoleHierarchy = Objects.requireNonNull(roleHierarchy);
        this.rolesToLockingPrincipals = immutableCopyOf(rolesToLockingPrincipals);
        this.isolatedPaths = ImmutableSet.from(isolatedPaths);
    }

    /**
     * Delegates with an identity transform, so each value is kept as the same object.
     */
    private static <K, V> Map<K, V> immutableCopyOf(final Map<K, V> original) {
        return immutableCopyOf(original, Functions.<V>identity());
    }

    /**
     * Collects into a LinkedHashMap sized to the source and wraps it unmodifiable, so the copy
     * iterates in the source's order. For example, {"a"->x, "b"->y} with transform f becomes
     * {"a"->f(x), "b"->f(y)} in that order. Collectors.toMap rejects null values, so a null value
     * or a null transform result throws a NullPointerException.
     */
    private static <K, V, W> Map<K, W> immutableCopyOf(final Map<K, V> original, final Function<V, W> transformValue) {
        return Collections.unmodifiableMap(
            original.entrySet()
                .stream()
                .collect(
                    Collectors.toMap(
                        Map.Entry::getKey,
                        e -> transformValue.apply(e.getValue()),
                        (v1, v2) -> {
                            // The merge function runs only when two entries have equal keys. A
                            // source Map cannot supply two such entries, so any collision is
                            // reported as an IllegalStateException rather than resolved.
                            throw new IllegalStateException();
                        },
                        () -> new LinkedHashMap<>(original.size()))));
    }

    /**
     * Writes the model in dsl form into {@code writer}.
     * 
     * @param writer the writer to add commands to; constructing the dsl just writes commands
     */
    @Override
    public void serialise(final CommandWriter writer) {
        // Write the security model
        final SecurityDSLWriter dslWriter = new SecurityDSLWriter(writer);
        // Set the language version
        dslWriter.setLanguageVersion(SecurityLanguageVersion.SECURITY_LANGUAGE_V2);
        // Default roles for anonymous and named sessions.
        dslWriter.setRolesForAnonymousSessions(theDefaultAnonymousRoles);
        // Commands are written in this order: language version, default roles, global permissions,
        // default path permissions, path permissions, role includes, locks, then isolated paths.
        dslWriter.setRolesForNamedSessions(theDefaultNamedRoles);
        // set global assigments
        for (final Map.Entry<String, ImmutableEnumSet<GlobalPermission>> entry : theGlobalAssignments.entrySet()) {
            // Each map is an insertion-ordered copy, so commands within a section follow the order
            // of the map given to the constructor.
            dslWriter.setPermissions(entry.getKey(), entry.getValue());
        }
        // Set paths and permissions.
        // this applies permissions to a subtree.
        for (final Map.Entry<String, ImmutableEnumSet<PathPermission>> entry : theDefaultPathAssignments.entrySet()) {
            dslWriter.setDefaultPathPermissions(entry.getKey(), entry.getValue());
        }
        // this applies paths of permissions to the tree.
        for (final Map.Entry<String, Map<String, ImmutableEnumSet<PathPermission>>> pathAssign : thePathAssignments
            .entrySet()) {
            for (final Map.Entry<String, ImmutableEnumSet<PathPermission>> entry : pathAssign.getValue().entrySet()) {
                // Writes one command per (path, role) pair. For example, {"a/b" -> {"R1"->{P},
                // "R2"->{Q}}} emits two setPathPermissions calls, and a path whose inner map is
                // empty emits nothing.
                dslWriter.setPathPermissions(pathAssign.getKey(), entry.getKey(), entry.getValue());
            }
        }
        // Roles hierarchy
        for (final Map.Entry<String, Set<String>> entry : theRoleHierarchy.getRoleRelations().entrySet()) {
            // The order here follows whatever map getRoleRelations returns, not a copy made by
            // this class.
            dslWriter.setRoleIncludes(entry.getKey(), entry.getValue());
        }
        // Lockings
        for (final Map.Entry<String, String> entry : rolesToLockingPrincipals.entrySet()) {
            dslWriter.setRoleLockedBy(entry.getKey(), entry.getValue());
        }
        // Isolated paths
        for (final String path : isolatedPaths) {
            dslWriter.isolatePath(path);
        }
    }

    @Override
    public Model.ModelType getType() {
        return Model.ModelType.SECURITY;
    }

    /**
     * Every getter returns the stored field directly, without making a new copy per call.
     */
    @Override
    public Set<String> getDefaultAnonymousRoles() {
        return theDefaultAnonymousRoles;
    }

    @Override
    public Set<String> getDefaultNamedRoles() {
        return theDefaultNamedRoles;
    }

    @Override
    public Map<String, ImmutableEnumSet<GlobalPermission>> getGlobalAssignments() {
        return theGlobalAssignments;
    }

    @Override
    public Map<String, ImmutableEnumSet<PathPermission>> getDefaultPathAssignments() {
        return theDefaultPathAssignments;
    }

    @Override
    public Map<String, Map<String, ImmutableEnumSet<PathPermission>>> getPathAssignments() {
        return thePathAssignments;
    }

    @Override
    public Set<String> getIsolatedPaths() {
        return isolatedPaths;
    }

    @Override
    public RoleHierarchy getRoleHierarchy() {
        return theRoleHierarchy;
    }

    @Override
    public Map<String, String> getRolesToLockingPrincipals() {
        return rolesToLockingPrincipals;
    }

    /**
     * Hashes the same eight fields that equals compares, so equal models produce equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            theDefaultAnonymousRoles,
            theDefaultNamedRoles,
            theGlobalAssignments,
            theDefaultPathAssignments,
            isolatedPaths,
            thePathAssignments,
            theRoleHierarchy,
            rolesToLockingPrincipals
        );
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so this instanceof check accepts only SecurityModelImpl itself.
        if (!(o instanceof SecurityModelImpl)) {
            return false;
        }
        final SecurityModelImpl other = (SecurityModelImpl) o;
        // Map.equals ignores ordering. Two models holding the same entries in different insertion
        // orders are equal, even though serialise would emit their commands in different orders.
        return theDefaultAnonymousRoles.equals(other.theDefaultAnonymousRoles)
            && theDefaultNamedRoles.equals(other.theDefaultNamedRoles)
            && theGlobalAssignments.equals(other.theGlobalAssignments)
            && theDefaultPathAssignments.equals(other.theDefaultPathAssignments)
            && thePathAssignments.equals(other.thePathAssignments)
            && isolatedPaths.equals(other.isolatedPaths)
            && theRoleHierarchy.equals(other.theRoleHierarchy)
            && rolesToLockingPrincipals.equals(other.rolesToLockingPrincipals)
            ;
    }

    @Override
    public String toString() {
        // The role hierarchy is printed through its own toString, with no label in front of it.
        return "Authorisation Model"
            + " ["
            + "Default Anonymous Roles ="
            + theDefaultAnonymousRoles
            + ", "
            + "Default Named Roles="
            + theDefaultNamedRoles
            + ", "
            + "Global Assignments="
            + theGlobalAssignments
            + ", "
            + "Default Path Assignments="
            + theDefaultPathAssignments
            + ", "
            + "Path Assignments="
            + thePathAssignments
            + ", "
            + theRoleHierarchy
            + ", "
            + "Isolated Paths="
            + isolatedPaths
            + ", "
            + "Locked Role Mappings="
            + rolesToLockingPrincipals
            + "]";
    }

}
