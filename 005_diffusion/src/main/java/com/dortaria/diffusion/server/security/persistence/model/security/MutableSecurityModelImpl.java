package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A store used to configure security.
 */
@NotThreadSafe
public class MutableSecurityModelImpl implements MutableSecurityModel {

    private static final Logger LOG = I18nLogger.getLogger(MutableSecurityModel.class);

    private final Map<String, ImmutableEnumSet<GlobalPermission>> theGlobalAssignments;
    private final Map<String, ImmutableEnumSet<PathPermission>> theDefaultPathAssignments;
    private final Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> thePathAssignments;
    private final Map<String, String> roleToLockingPrincipals;
    private final Set<String> isolatedPaths;
    private ImmutableSet<String> theDefaultAnonymousRoles;
    private ImmutableSet<String> theDefaultNamedRoles;
    private RoleHierarchy theRoleHierarchy;
    private SecurityLanguageVersion sourceVersion;

    /**
     * Create an instance with the specified values.
     */
    private MutableSecurityModelImpl(
            SecurityLanguageVersion sourceVersion,
            Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments,
            Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments,
            Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> pathAssignments,
            Map<String, String> roleToLockingPrincipals,
            Set<String> isolatedPaths,
            ImmutableSet<String> defaultAnonymousRoles,
            ImmutableSet<String> defaultNamedRoles,
            RoleHierarchy roleHierarchy) {

        this.sourceVersion = sourceVersion;
        this.theGlobalAssignments = globalAssignments;
        this.theDefaultPathAssignments = defaultPathAssignments;
        this.thePathAssignments = pathAssignments;
        this.roleToLockingPrincipals = roleToLockingPrincipals;
        this.isolatedPaths = isolatedPaths;
        this.theDefaultAnonymousRoles = defaultAnonymousRoles;
        this.theDefaultNamedRoles = defaultNamedRoles;
        this.theRoleHierarchy = roleHierarchy;
    }

    /**
     * Create an empty mutable store with no language version set.
     */
    public MutableSecurityModelImpl() {
        // Starts unspecified so that a script may declare its version once through
        // setSourceLanguageVersion. Until then, isolatePath and deisolatePath are rejected.
        this(
            null,
            new LinkedHashMap<>(),
            new LinkedHashMap<>(),
            new LinkedHashMap<>(),
            new LinkedHashMap<>(),
            new LinkedHashSet<>(),
            ImmutableSet.empty(),
            ImmutableSet.empty(),
            new RoleHierarchyImpl());
    }

    /**
     * Create an instance populated from the given immutable store.
     */
    public MutableSecurityModelImpl(SecurityModel from) {
        // Starts at V2, so toReadOnlyModel skips translation and setSourceLanguageVersion always
        // throws. The hierarchy is shared, because this class only replaces it and never mutates
        // it.
        this(
            SecurityLanguageVersion.SECURITY_LANGUAGE_V2,
            new LinkedHashMap<>(from.getGlobalAssignments()),
            new LinkedHashMap<>(from.getDefaultPathAssignments()),
            clonePathAssignments(from.getPathAssignments()),
            new LinkedHashMap<>(from.getRolesToLockingPrincipals()),
            new LinkedHashSet<>(from.getIsolatedPaths()),
            ImmutableSet.from(from.getDefaultAnonymousRoles()),
            ImmutableSet.from(from.getDefaultNamedRoles()),
            from.getRoleHierarchy());
    }

    /**
     * Create a deep clone of the pathAssignments given that the elements of
     * the map are instances of <code>LinkedMapSupplier</code>.
     *
     * @param original the original path assignments map to be cloned
     * @return a deep clone of the original.
     */
    private static Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> clonePathAssignments(
        Map<String, Map<String, ImmutableEnumSet<PathPermission>>> original) {
        // Each role's path map becomes the base of a LinkedMapSupplier, so no entry is copied
        // until a path is added or removed for that role.
        Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> result = new LinkedHashMap<>(original.size());
        original.forEach((r, ps) -> result.put(r, new LinkedMapSupplier<>(ps)));
        return result;
    }

    @Override
    public void setRolesForAnonymousSessions(Set<String> roles) {
        theDefaultAnonymousRoles = ImmutableSet.from(roles);
    }

    @Override
    public void setRolesForNamedSessions(Set<String> roles) {
        theDefaultNamedRoles = ImmutableSet.from(roles);
    }

    @Override
    public void setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions) {
        // The lock is checked before anything changes. An empty permission set removes the role's
        // entry instead of storing an empty set.
        checkPermissionsToEditRole(Objects.requireNonNull(role));
        if (permissions.isEmpty()) {
            theGlobalAssignments.remove(role);
        }
        else {
            theGlobalAssignments.put(role, permissions);
        }
    }

    @Override
    public void setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions) {
        checkPermissionsToEditRole(Objects.requireNonNull(role));
        if (permissions.isEmpty()) {
            theDefaultPathAssignments.remove(role);
        }
        else {
            theDefaultPathAssignments.put(role, permissions);
        }
    }

    @Override
    public void setPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions) {
        checkPermissionsToEditRole(Objects.requireNonNull(role));
        String p = Objects.requireNonNull(path);
        // Adds are applied in order when the map is built, so a later add for the same path
        // replaces the earlier permissions.
        thePathAssignments.computeIfAbsent(role, k -> new LinkedMapSupplier<>()).add(p, permissions);
    }

    @Override
    public void isolatePath(String path) {
        requireV2("isolate path");
        isolatedPaths.add(Objects.requireNonNull(path));
    }

    @Override
    public void deisolatePath(String path) {
        requireV2("deisolate path");
        isolatedPaths.remove(Objects.requireNonNull(path));
    }

    @Override
    public void setRoleIncludes(String role, Set<String> includedRoles) throws CycleException {
        checkPermissionsToEditRole(Objects.requireNonNull(role));
        // The whole hierarchy is rebuilt from a copy. If the new includes form a cycle, the
        // constructor throws before assignment and the current hierarchy stays in place.
        Map<String, Set<String>> newRoles = new LinkedHashMap<>(theRoleHierarchy.getRoleRelations());
        if (includedRoles.isEmpty()) {
            newRoles.remove(role);
        }
        else {
            newRoles.put(role, includedRoles);
        }

        theRoleHierarchy = new RoleHierarchyImpl(newRoles);
    }

    @Override
    public void removePathPermissions(String role, String path) {
        checkPermissionsToEditRole(Objects.requireNonNull(role));
        // realise switches the supplier into map mode. Returning null removes the role once its
        // last path is gone.
        thePathAssignments.computeIfPresent(role, (r, pairList) -> {
            Map<String, ImmutableEnumSet<PathPermission>> map = pairList.realise();
            map.remove(path);
            return map.isEmpty() ? null : pairList;
        });
    }

    @Override
    public void setLockingPrincipalForRole(String role, String lockingPrincipal) {
        checkPermissionsToEditRole(Objects.requireNonNull(role));
        // The lock check runs against the existing lock, so only the current locking principal, or
        // a call with no authenticated principal, can move a lock.
        roleToLockingPrincipals.put(role, Objects.requireNonNull(lockingPrincipal));
    }

    @Override
    public void setSourceLanguageVersion(SecurityLanguageVersion version) {
        // Accepted only while no version has been set, the starting state of an empty model.
        if (sourceVersion != null) {
            // Language version specified more than once
            throw new SecurityException("Language version specified more than once");
        }
        this.sourceVersion = version;
    }

    @Override
    public SecurityModel toReadOnlyModel() {

        // Any version other than V2 is translated. Translation sets the version directly.
        // Afterwards the version is V2, so later
        // calls skip this.
        if (sourceVersion != SecurityLanguageVersion.SECURITY_LANGUAGE_V2) {
            // Unspecified or V1 (e.g. an empty store) - translate to V2
            translateFromV1ToV2();
        }

        return new SecurityModelImpl(
            theDefaultAnonymousRoles,
            theDefaultNamedRoles,
            theGlobalAssignments,
            theDefaultPathAssignments,
            thePathAssignments,
            theRoleHierarchy,
            roleToLockingPrincipals,
            isolatedPaths);
    }

    /**
     * Fail if the script declared anything other than the V2 language version.
     */
    private void requireV2(String operation) {
        if (sourceVersion != SecurityLanguageVersion.SECURITY_LANGUAGE_V2) {
            throw new SecurityException("'" + operation + "' requires the source to declare security language version " +
                SecurityLanguageVersion.SECURITY_LANGUAGE_V2.version() + " or later");
        }
    }

    /**
     * Perform the V1 to V2 migration tasks.
     */
    private void translateFromV1ToV2() {
        // Switching the version first ensures that a second toReadOnlyModel call does not
        // translate again.
        sourceVersion = SecurityLanguageVersion.SECURITY_LANGUAGE_V2;

        // 1. Auto-isolate the paths that had path permissions defined
        thePathAssignments.values().forEach(paths -> isolatedPaths.addAll(paths.get().keySet()));

        // 2. Log the results
        if (LOG.isInfoEnabled()) {
            // The level check avoids boxing the version numbers when info logging is off.
            LOG.info("SECURITY_STORE_UPGRADED",
                Integer.valueOf(SecurityLanguageVersion.SECURITY_LANGUAGE_V1.version()),
                Integer.valueOf(SecurityLanguageVersion.SECURITY_LANGUAGE_V2.version()));
        }
    }

    private void checkPermissionsToEditRole(String role) {
        // A role with no locking principal can be edited by any caller.
        String lockingPrincipal = roleToLockingPrincipals.get(role);
        if (lockingPrincipal != null) {
            AuthenticatedPrincipal caller = CurrentPrincipal.currentPrincipal();
            // Locked role, may only be edited by the caller specified
            if (caller != AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL
                    && !caller.getPrincipal().equals(lockingPrincipal)) {
                // Cannot edit role, locked to principal
                throw new SecurityException(
                    "The role '" + role + "' is locked by the principal '" + lockingPrincipal +
                        "' and cannot be modified by the calling principal '" +
                        caller.getPrincipal() + "'");
            }
        }
    }

    /**
     * A supplier of a map, backed initially by an original map plus an array
     * of added entries, that switches to a plain <code>Map</code> once the
     * map is realised.
     *
     * @param <X> the keys of the map.
     * @param <Y> the values in the map.
     */
    @NotThreadSafe
    private static final class LinkedMapSupplier<X, Y> implements Supplier<Map<X, Y>> {

        /**
         * original is never modified. data holds alternating keys and values, for example [k0, v0,
         * k1, v1], and next is the next free slot, which is always even. Once map is set, data is
         * dropped and adds go straight to map.
         */
        private final Map<X, Y> original;
        private Object[] data;
        private Map<X, Y> map;
        private int next = 0;

        /**
         * A completely empty supplier.
         */
        LinkedMapSupplier() {
            this(Collections.emptyMap(), 8);
        }

        /**
         * A map which is entirely based on an existing un-modifiable map.
         */
        LinkedMapSupplier(Map<X, Y> original, int initialCapacity) {
            this.original = original;
            // Two slots per entry, so a capacity of 8 gives a 16-element array.
            this.data = new Object[(initialCapacity << 1)];
        }

        /**
         * A map which recreates the contents of the specified map.
         */
        LinkedMapSupplier(Map<X, Y> original) {
            this(original, 8);
        }

        /**
        * If necessary convert the data to a map and return it.
        *
        * @return the mutable map
        */
        Map<X, Y> realise() {
            if (map == null) {
                map = dataToMap();
                // After this point map is non-null, so get and add never read data or next again.
                data = null;
            }
            return map;
        }

        @Override
        public Map<X, Y> get() {
            // Before any add, this returns original itself. After adds, it builds a fresh map on
            // every call. Once realised, it returns a copy so that callers cannot change the live
            // map.
            return (map == null)
                ? (next == 0)
                    ? original
                    : dataToMap()
                : new LinkedHashMap<>(map);
        }

        /**
         * Creates the map to store the objects being put into the store. It
         * is created from the original map and the current contents of the
         * <code>data</code> array, which contains alternate keys and
         * permission-masks.
         *
         * @return the resulting map
         */
        private Map<X, Y> dataToMap() {
            // "+" binds before ">>", so the capacity is (size + length) / 2. For example, 4
            // original entries and 16 slots give 10.
            Map<X, Y> result = new LinkedHashMap<>(original.size() + data.length >> 1);
            // Original entries go in first so that added entries override them for the same key.
            result.putAll(original);
            for (int i = 0; i < next; i += 2) {
                @SuppressWarnings("unchecked")
                X x = (X) data[i];
                @SuppressWarnings("unchecked")
                Y y = (Y) data[(i + 1)];
                result.put(x, y);
            }

            return result;
        }

        /**
         * Add a new value to this object using the input parameters.
         *
         * @param x the key (path) of the new entry
         * @param y the value ( permission-mask to apply for the path) of the
         * new entry
         */
        void add(X x, Y y) {
            if (map == null) {
                // A pair needs two free slots. A full 16-slot array grows to 32.
                if (next + 2 > data.length) {
                    data = Arrays.copyOf(data, (data.length << 1));
                }

                data[next] = x;
                data[(next + 1)] = y;
                next += 2;
            }
            else {
                map.put(x, y);
            }
        }
    }
}
