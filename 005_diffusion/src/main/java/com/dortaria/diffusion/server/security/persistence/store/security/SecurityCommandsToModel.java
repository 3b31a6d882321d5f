package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.persistence.dsl.CommandProcessor.CommandResult;
import com.dortaria.diffusion.security.persistence.dsl.SecurityCommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.persistence.model.security.CycleException;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModel;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link SecurityCommandProcessor} which applies commands to a mutable security model, and provides overrideable protected methods for subclasses.
 *
 */
@NotThreadSafe
public class SecurityCommandsToModel implements SecurityCommandProcessor {
    /**
     * The model being built.
     */
    private final MutableSecurityModel theModel;

    /**
     * Constructor.
     *
     */
    public SecurityCommandsToModel(MutableSecurityModel model) {
        // The model is held by reference and every accepted command mutates it in place. The class
        // is not thread safe, so callers must not share one instance across threads.
        theModel = model;
    }

    /**
     * Any exception the model throws here is not caught, so it leaves the method instead of
     * becoming an error result. The hook runs only after the model has accepted the roles.
     */
    @Override
    public final CommandResult setRolesForAnonymousSessions(Set<String> roles) {
        theModel.setRolesForAnonymousSessions(roles);
        onSetRolesForAnonymousSessions(roles);
        return CommandResult.success();
    }

    /**
     * Override support for setRolesForAnonymousSessions.
     *
     * @param roles assigned for anonymous sessions
     */
    protected void onSetRolesForAnonymousSessions(Set<String> roles) {
    }

    @Override
    public final CommandResult setRolesForNamedSessions(Set<String> roles) {
        theModel.setRolesForNamedSessions(roles);
        onSetRolesForNamedSessions(roles);
        return CommandResult.success();
    }

    /**
     * Override support for setRolesForNamedSessions.
     *
     * @param roles assigned for named sessions
     */
    protected void onSetRolesForNamedSessions(Set<String> roles) {
    }

    /**
     * A SecurityException from the model becomes an error result carrying its message. The hook is
     * skipped in that case, so a subclass never sees a command the model rejected.
     */
    @Override
    public final CommandResult setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions) {
        try {
            theModel.setPermissions(role, permissions);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onSetPermissions(role, permissions);
        return CommandResult.success();
    }

    /**
     * Override support for setPermissions.
     *
     * @param role to set global permissions on
     * @param permissions for global permissions
     */
    protected void onSetPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions) {
    }

    @Override
    public final CommandResult setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions) {
        try {
            theModel.setDefaultPathPermissions(role, permissions);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onSetDefaultPathPermissions(role, permissions);
        return CommandResult.success();
    }

    /**
     * Override support for setDefaultPathPermissions.
     *
     * @param role to set default permissions on
     * @param permissions for default path permissions
     */
    protected void onSetDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions) {
    }

    @Override
    public final CommandResult setPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions) {
        // Validation runs on the canonical form, and that form is what reaches the model and the
        // hook. The error message quotes the path as given, so the caller sees their own input.
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (!TopicPathUtilities.isValidPath(canonical)) {
            return CommandResult.error("Invalid path [" + path + "] in assignment for role " + role);
        }
        try {
            theModel.setPathPermissions(role, canonical, permissions);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onSetPathPermissions(role, canonical, permissions);
        return CommandResult.success();
    }

    /**
     * Override support for setPathPermissions.
     *
     * @param role to set path permissions on
     * @param path on which permissions are set
     * @param permissions for the path permissions
     */
    protected void onSetPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions) {
    }

    @Override
    public final CommandResult isolatePath(String path) {
        // Same canonicalise-then-validate rule as setPathPermissions. An invalid path never
        // reaches the model.
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (!TopicPathUtilities.isValidPath(canonical)) {
            return CommandResult.error("Invalid path [" + path + "] in isolate path statement");
        }
        try {
            theModel.isolatePath(canonical);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onIsolatePath(canonical);
        return CommandResult.success();
    }

    /**
     * Override support for isolatePath.
     *
     * @param path to isolate
     */
    protected void onIsolatePath(String path) {
    }

    @Override
    public final CommandResult deisolatePath(String path) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (!TopicPathUtilities.isValidPath(canonical)) {
            return CommandResult.error("Invalid path [" + path + "] in deisolate path statement");
        }
        try {
            theModel.deisolatePath(canonical);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onDeisolatePath(canonical);
        return CommandResult.success();
    }

    /**
     * Override support for deisolatePath.
     *
     * @param path to deisolate
     */
    protected void onDeisolatePath(String path) {
    }

    @Override
    public final CommandResult setRoleIncludes(String role, Set<String> roles) {
        // CycleException is caught first so a cyclic include gets a message naming the role and
        // the set. Any other SecurityException keeps the model's own message. Either way, the
        // model's rejection means the hook is not called.
        try {
            theModel.setRoleIncludes(role, roles);
        } catch (CycleException ex) {
            return CommandResult.error("Cyclic role assignment from " + role + " to " + roles);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onSetRoleIncludes(role, roles);
        return CommandResult.success();
    }

    /**
     * Override support for setRoleIncludes.
     *
     * @param role to set roles on
     * @param roles to included in the role
     */
    protected void onSetRoleIncludes(String role, Set<String> roles) {
    }

    @Override
    public final CommandResult removePathPermissions(String role, String path) {
        // Removal canonicalises the path the same way as setting does, so both resolve to the same
        // model entry.
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (!TopicPathUtilities.isValidPath(canonical)) {
            return CommandResult.error("Invalid path [" + path + "] in assignment for role " + role);
        }
        try {
            theModel.removePathPermissions(role, canonical);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onRemovePathPermissions(role, canonical);
        return CommandResult.success();
    }

    /**
     * Override support for removePathPermissions.
     *
     * @param role to remove path permissions on
     * @param path to remove the path permissions on
     */
    protected void onRemovePathPermissions(String role, String path) {
    }

    @Override
    public final CommandResult setLockingPrincipalForRole(String role, String lockingPrincipal) {
        try {
            theModel.setLockingPrincipalForRole(role, lockingPrincipal);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        onSetLockingPrincipalForRole(role, lockingPrincipal);
        return CommandResult.success();
    }

    /**
     * Override support for setLockingPrincipalForRole.
     *
     * @param role to set the locking principal on
     * @param lockingPrincipal for the role
     */
    protected void onSetLockingPrincipalForRole(String role, String lockingPrincipal) {
    }

    /**
     * There is no protected hook for this command, so subclasses cannot react to the language
     * version and never pass it on.
     */
    @Override
    public final CommandResult setLanguageVersion(SecurityLanguageVersion version) {
        try {
            theModel.setSourceLanguageVersion(version);
        } catch (SecurityException e) {
            return CommandResult.error(e.getMessage());
        }
        return CommandResult.success();
    }
}
