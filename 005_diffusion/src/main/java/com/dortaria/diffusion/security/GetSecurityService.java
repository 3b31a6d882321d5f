/*
 * Answers a request for the security configuration by checking the caller's view-security
 * permission, reading the store's current model and turning it into a client-side configuration.
 * The conversion gathers every role name mentioned anywhere in the model, sorts the names and
 * builds one role per name, filling each absent part with an empty collection. Default anonymous
 * roles, default named roles and isolated paths pass straight through.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.common.RoleImpl;
import com.dortaria.diffusion.security.common.SecurityConfigurationImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Command service that returns the security configuration held by the
 * security store.
 * <p>
 * This requires the caller to have {@link GlobalPermission#VIEW_SECURITY}.
 */
public final class GetSecurityService
    implements CommandService<Void, SecurityControl.SecurityConfiguration, SessionDescription> {

    /**
     * Shared by every request; it holds the single permission checked in onRequest.
     */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

    private final SecurityStore theStore;

    /**
     * Constructor.
     *
     * @param store the security store
     */
    public GetSecurityService(SecurityStore store) {
        theStore = store;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SECURITY)
    public void onRequest(
        SessionDescription session,
        Void command,
        ServiceCallback<SecurityControl.SecurityConfiguration> callback) {
        // Checked here as well as declared in the annotation, and done before the model is read.
        AccessControl.check(VIEW_SECURITY_PERMISSIONS);
        // The model is read once per request, so the whole answer comes from a single model.
        callback.respond(toConfiguration(theStore.getModel()));
    }

    /**
     * @return the configuration of the model: a role for each role name that
     *         the model assigns permissions, included roles or a locking
     *         principal to, by name
     */
    private static SecurityControl.SecurityConfiguration toConfiguration(SecurityModel model) {
        final Map<String, Set<String>> included = model.getRoleHierarchy().getRoleRelations();
        final Map<String, String> locks = model.getRolesToLockingPrincipals();
        final Map<String, Set<GlobalPermission>> global =
            Collections.unmodifiableMap(model.getGlobalAssignments());
        final Map<String, Set<PathPermission>> defaultPath =
            Collections.unmodifiableMap(model.getDefaultPathAssignments());

        // A TreeSet merges the names from all five maps, so each role appears once and the roles
        // come out sorted by name. For example, global keys {B} and lock keys {A, B} give role A,
        // then role B.
        final Set<String> names = new TreeSet<>(global.keySet());
        names.addAll(defaultPath.keySet());
        names.addAll(model.getPathAssignments().keySet());
        names.addAll(included.keySet());
        names.addAll(locks.keySet());

        // Sized to the name count, since exactly one role is added per name.
        final List<SecurityControl.Role> roles = new ArrayList<>(names.size());
        for (String name : names) {
            // A name missing from one of the maps gets an empty set or map for that part, and a
            // null locking principal when it has no lock.
            roles.add(new RoleImpl(
                name,
                global.getOrDefault(name, Collections.emptySet()),
                defaultPath.getOrDefault(name, Collections.emptySet()),
                Collections.<String, Set<PathPermission>>unmodifiableMap(
                    model.getPathAssignments().getOrDefault(name, Collections.emptyMap())),
                included.getOrDefault(name, Collections.emptySet()),
                locks.get(name)));
        }

        return new SecurityConfigurationImpl(
            model.getDefaultAnonymousRoles(),
            model.getDefaultNamedRoles(),
            roles,
            model.getIsolatedPaths());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
