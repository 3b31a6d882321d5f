/*
 * Keeps global and path permission indexes in step with the security store. The constructor
 * registers with the store. Each store callback rebuilds an Indexes object from the new model
 * under this object's lock, swaps it into a volatile field, and then tells every listener about
 * the old and new models and indexes. Readers call the getters without locking. Global permissions
 * are precomputed per role, while path permissions are found at query time by walking up the path,
 * merged over the role and the roles it includes.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexes.GlobalPermissionIndex;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexes.PathPermissionIndex;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.CommandScript;
import com.dortaria.diffusion.server.security.persistence.store.StoreListener;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link PermissionIndexes} kept in step with the security store. Each model
 * the store installs is indexed afresh and the {@link PermissionIndexes}
 * listeners are told.
 * <p>
 * A role holds the permissions assigned to it and to every role it includes.
 * On a path, a role holds the permissions assigned at the nearest of the path
 * and its ancestors; an isolated path inherits nothing from its ancestors;
 * where no assignment is found the role's default path permissions apply.
 */
@ThreadSafe
public final class PermissionIndexesImpl
    implements PermissionIndexes, StoreListener<SecurityModel> {

    /**
     * Used until the store delivers a model: every role gets no global permissions, and every path
     * lookup falls through to an empty default.
     */
    private static final Indexes EMPTY_INDEXES = index(null);

    /**
     * Copy-on-write, so addListener, which takes no lock, can run while a callback is iterating;
     * each loop sees the listeners present when it started.
     */
    private final List<Listener> theListeners = new CopyOnWriteArrayList<>();
    /**
     * The last installed model. It is read and written only inside synchronized methods, so it
     * needs no volatile.
     */
    private SecurityModel theModel;
    /**
     * Volatile so that lock-free readers see a fully built Indexes. The two getters read it
     * separately, so a caller using both may get indexes from different models if an update lands
     * in between.
     */
    private volatile Indexes theIndexes = EMPTY_INDEXES;

    /**
     * Constructor.
     *
     * @param securityStore the store of the security model to index
     */
    public PermissionIndexesImpl(SecurityStore securityStore) {
        // From here on, the store drives this object through the three model callbacks below.
        securityStore.addModelListener(this);
    }

    @Override
    public GlobalPermissionIndex getGlobalPermissionIndex() {
        return theIndexes.getGlobalPermissionIndex();
    }

    @Override
    public PathPermissionIndex getPathPermissionIndex() {
        return theIndexes.getPathPermissionIndex();
    }

    @Override
    public void addListener(Listener listener) {
        theListeners.add(listener);
    }

    @Override
    public synchronized void onInitialModel(SecurityModel model) {
        // Handled as a replacement of whatever is installed; on the first call the old model is
        // null and the old indexes are EMPTY_INDEXES.
        onModelReplaced(theModel, model);
    }

    @Override
    public synchronized void onModelReplaced(
        SecurityModel oldModel,
        SecurityModel newModel) {
        final Indexes oldIndexes = theIndexes;
        // The old indexes are captured first for the listeners' comparison. The new ones are
        // installed before the listeners run, so a listener calling the getters already sees them.
        final Indexes newIndexes = install(newModel);
        for (Listener listener : theListeners) {
            listener.onPermissionsReplaced(
                oldModel, oldIndexes, newModel, newIndexes);
        }
    }

    @Override
    public synchronized void onModelUpdate(
        SecurityModel oldModel,
        SecurityModel newModel,
        CommandScript script) {
        final Indexes oldIndexes = theIndexes;
        final Indexes newIndexes = install(newModel);
        for (Listener listener : theListeners) {
            listener.onPermissionsChanged(
                script, oldModel, oldIndexes, newModel, newIndexes);
        }
    }

    private Indexes install(SecurityModel model) {
        // Built before either field is set, so if indexing throws, the previous model and indexes
        // stay in place.
        final Indexes indexes = index(model);
        theModel = model;
        theIndexes = indexes;
        return indexes;
    }

    /**
     * Build the indexes of a model.
     *
     * @param model the model, or null for no permissions at all
     */
    private static Indexes index(SecurityModel model) {
        // A null model yields indexes with no permissions at all; EMPTY_INDEXES is built this way.
        if (model == null) {
            return new Indexes(
                role -> ImmutableEnumSet.empty(),
                new PathIndex(
                    emptyMap(), emptyMap(), emptySet(), emptyMap()));
        }

        final Map<String, Set<String>> included =
            model.getRoleHierarchy().getAllIncludedRoles();

        final Map<String, ImmutableEnumSet<GlobalPermission>> global =
            new HashMap<>();
        // Only roles that include others or have global assignments get an entry; any other role
        // falls back to the empty set in the lookup below.
        final Set<String> roles = new HashSet<>(included.keySet());
        roles.addAll(model.getGlobalAssignments().keySet());
        // A role's global permissions are the union over the role and its included roles. For
        // example, A assigned VIEW_SECURITY and including B assigned MODIFY_SECURITY gives A both
        // permissions.
        for (String role : roles) {
            ImmutableEnumSet<GlobalPermission> permissions = ImmutableEnumSet.empty();
            for (String r : closure(role, included)) {
                final ImmutableEnumSet<GlobalPermission> assigned =
                    model.getGlobalAssignments().get(r);
                if (assigned != null) {
                    permissions = permissions.withAll(assigned);
                }
            }
            global.put(role, permissions);
        }

        final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> paths =
            new HashMap<>();
        // Path keys are canonicalised so they match the canonical paths the lookups build; if two
        // stored paths canonicalise alike, the one put last wins.
        model.getPathAssignments().forEach((role, assignments) -> {
            final Map<String, ImmutableEnumSet<PathPermission>> canonical =
                new HashMap<>();
            assignments.forEach((path, permissions) -> canonical.put(
                TopicPathUtilities.canonicalisePath(path), permissions));
            paths.put(role, canonical);
        });

        final Set<String> isolated = new HashSet<>();
        for (String path : model.getIsolatedPaths()) {
            isolated.add(TopicPathUtilities.canonicalisePath(path));
        }

        // The default path assignments are copied into a new map, so the index does not follow
        // later changes to the model's map.
        return new Indexes(
            role -> global.getOrDefault(role, ImmutableEnumSet.empty()),
            new PathIndex(
                paths,
                new HashMap<>(model.getDefaultPathAssignments()),
                isolated,
                included));
    }

    /**
     * @return the role and all the roles it includes
     */
    private static Set<String> closure(
        String role,
        Map<String, Set<String>> included) {
        // A copy of the included set, so adding the role itself never modifies the map the index
        // shares.
        final Set<String> result =
            new HashSet<>(included.getOrDefault(role, emptySet()));
        result.add(role);
        return result;
    }

    /**
     * Path permissions of one security model.
     */
    @Immutable
    private static final class PathIndex implements PathPermissionIndex {
        private final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> thePathAssignments;
        private final Map<String, ImmutableEnumSet<PathPermission>> theDefaultAssignments;
        private final Set<String> theIsolatedPaths;
        private final Map<String, Set<String>> theIncludedRoles;

        PathIndex(
            Map<String, Map<String, ImmutableEnumSet<PathPermission>>> pathAssignments,
            Map<String, ImmutableEnumSet<PathPermission>> defaultAssignments,
            Set<String> isolatedPaths,
            Map<String, Set<String>> includedRoles) {
            thePathAssignments = pathAssignments;
            theDefaultAssignments = defaultAssignments;
            theIsolatedPaths = isolatedPaths;
            theIncludedRoles = includedRoles;
        }

        @Override
        public ImmutableEnumSet<PathPermission> get(String role, String path) {
            // The result is the union, over the role and its included roles, of what each holds on
            // the path. So a role whose own walk reaches only its default still gains what an
            // included role holds there.
            final String canonical = TopicPathUtilities.canonicalisePath(path);
            ImmutableEnumSet<PathPermission> result = ImmutableEnumSet.empty();
            for (String r : closure(role, theIncludedRoles)) {
                result = result.withAll(getForRole(r, canonical));
            }
            return result;
        }

        @Override
        public ImmutableEnumSet<PathPermission> select(
            String role,
            InternalTopicSelector selector) {
            // Permissions held on every path prefix of the selector.
            final List<ImmutableEnumSet<PathPermission>> prefixPermissions = new ArrayList<>();
            // The result is what the role holds on every prefix at once, their intersection: {p,
            // q} on one prefix and {p} on another give {p}. A selector with no prefixes gives the
            // empty set.
            selector.forEachPathPrefix(prefix -> prefixPermissions.add(get(role, prefix)));
            if (prefixPermissions.isEmpty()) {
                return ImmutableEnumSet.empty();
            }
            ImmutableEnumSet<PathPermission> result = prefixPermissions.get(0);
            for (ImmutableEnumSet<PathPermission> permissions : prefixPermissions) {
                result = result.intersection(permissions);
            }
            return result;
        }

        @Override
        public Pair<ImmutableEnumSet<PathPermission>, Set<String>> getWithExcludedPaths(
            String role,
            String path) {
            final String canonical = TopicPathUtilities.canonicalisePath(path);
            // Paths below the given path whose permissions are set apart from it:
            // those with an assignment for one of the roles, and the isolated ones.
            final Set<String> excluded = new HashSet<>();
            // Assigned paths strictly below the query path, for the role or any role it includes,
            // are excluded because their own assignment takes precedence over what they would
            // inherit.
            for (String r : closure(role, theIncludedRoles)) {
                for (String p : thePathAssignments.getOrDefault(r, emptyMap()).keySet()) {
                    if (isBelow(canonical, p)) {
                        excluded.add(p);
                    }
                }
            }
            // Isolated paths below are excluded too, since they inherit nothing from the query
            // path.
            for (String p : theIsolatedPaths) {
                if (isBelow(canonical, p)) {
                    excluded.add(p);
                }
            }
            // The permissions returned are those on the query path itself, computed as in get.
            return Pair.of(get(role, canonical), excluded);
        }

        private ImmutableEnumSet<PathPermission> getForRole(String role, String path) {
            final Map<String, ImmutableEnumSet<PathPermission>> assignments =
                thePathAssignments.getOrDefault(role, emptyMap());
            // Walks from the path towards the root one segment at a time: with segments a, b and c
            // it tries the full path, then the path without c, then a, then the empty root, and
            // returns the first assignment found.
            String p = path;
            while (true) {
                final ImmutableEnumSet<PathPermission> permissions = assignments.get(p);
                if (permissions != null) {
                    return permissions;
                }
                // Checked after the assignment lookup, so an isolated path's own assignment still
                // counts, but the walk never passes above it.
                if (theIsolatedPaths.contains(p)) {
                    break;
                }
                // The empty root is tried once and ends the walk; without this check the loop
                // would never end.
                if (p.isEmpty()) {
                    break;
                }
                final int i = p.lastIndexOf(TopicPathUtilities.PATH_SEPARATOR);
                p = i < 0 ? "" : p.substring(0, i);
            }
            // Reached when no assignment was found before an isolated path or the root; a role
            // without defaults gets the empty set.
            return theDefaultAssignments.getOrDefault(role, ImmutableEnumSet.empty());
        }

        private static boolean isBelow(String path, String other) {
            // For the root, every non-empty path counts as below it; otherwise the answer is
            // whatever isParentOf reports.
            return path.isEmpty() ?
                !other.isEmpty() :
                TopicPathUtilities.isParentOf(path, other);
        }
    }

    /**
     * The global and path permission indexes built from one security model.
     */
    @Immutable
    public static final class Indexes {
        private final GlobalPermissionIndex theGlobalPermissionIndex;
        private final PathPermissionIndex thePathPermissionIndex;

        /**
         * Constructor.
         *
         * @param globalPermissionIndex the global permission index
         * @param pathPermissionIndex the path permission index
         */
        public Indexes(
            GlobalPermissionIndex globalPermissionIndex,
            PathPermissionIndex pathPermissionIndex) {
            theGlobalPermissionIndex = globalPermissionIndex;
            thePathPermissionIndex = pathPermissionIndex;
        }

        /**
         * @return the global permission index
         */
        public GlobalPermissionIndex getGlobalPermissionIndex() {
            return theGlobalPermissionIndex;
        }

        /**
         * @return the path permission index
         */
        public PathPermissionIndex getPathPermissionIndex() {
            return thePathPermissionIndex;
        }
    }
}
