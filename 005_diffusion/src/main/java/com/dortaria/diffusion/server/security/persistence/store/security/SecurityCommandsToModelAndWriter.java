/*
 * Applies each security command to the model through the parent class's final methods and records
 * each accepted command with a SecurityDSLWriter. The parent returns an error before calling a
 * hook when the model throws a SecurityException or CycleException or a path fails validation, so
 * only commands the model accepted reach the writer. The parent also calls each hook after the
 * model update, so the written record follows the model's order. A language version command has no
 * hook and so is never written here.
 */
package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModel;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link SecurityCommandsToModel} subclass which both updates a model and also writes the commands - with a {@link SecurityDSLWriter}.
 *
 */
@NotThreadSafe
public final class SecurityCommandsToModelAndWriter extends SecurityCommandsToModel {
    /**
     * The writer to write command results to.
     */
    private final SecurityDSLWriter theWriter;

    /**
     * Constructor.
     *
     * @param model for the commands
     * @param commandWriter for the commands
     */
    public SecurityCommandsToModelAndWriter(MutableSecurityModel model, CommandWriter commandWriter) {
        super(model);

        // Built once per instance, so every hook writes through the same writer.
        theWriter = new SecurityDSLWriter(commandWriter);
    }

    @Override
    protected void onSetRolesForAnonymousSessions(Set<String> roles) {
        theWriter.setRolesForAnonymousSessions(roles);
    }

    @Override
    protected void onSetRolesForNamedSessions(Set<String> roles) {
        theWriter.setRolesForNamedSessions(roles);
    }

    @Override
    protected void onSetPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions) {
        theWriter.setPermissions(role, permissions);
    }

    @Override
    protected void onSetDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions) {
        theWriter.setDefaultPathPermissions(role, permissions);
    }

    @Override
    protected void onSetPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions) {
        // The path here is the canonical form that the parent validated and stored in the model,
        // so the written command matches the model rather than the caller's original spelling.
        theWriter.setPathPermissions(role, path, permissions);
    }

    @Override
    protected void onIsolatePath(String path) {
        theWriter.isolatePath(path);
    }

    @Override
    protected void onDeisolatePath(String path) {
        theWriter.deisolatePath(path);
    }

    @Override
    protected void onSetRoleIncludes(String role, Set<String> roles) {
        // Reached only when the model accepted the includes without a cycle, so a rejected cyclic
        // assignment is never written.
        theWriter.setRoleIncludes(role, roles);
    }

    @Override
    protected void onRemovePathPermissions(String role, String path) {
        theWriter.removePathPermissions(role, path);
    }

    @Override
    protected void onSetLockingPrincipalForRole(String role, String lockingPrincipal) {
        // The writer names this command differently from the model, as the role being locked by
        // the principal.
        theWriter.setRoleLockedBy(role, lockingPrincipal);
    }
}
