/*
 * Builds security DSL command lines and passes each one to the CommandWriter through writeCommand
 * from AbstractDSLWriter, one call per command. Each method mirrors a command form that
 * SecurityDSLParser reads back: keyword phrases interleaved with formatted role, path, principal
 * or permission values. A keyword changed here no longer matches the form the parser expects.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Helper class to generate security DSL statements.
 * <p>
 * N.B. <b>Instances of this class are not thread safe.</b>
 *
 */
@NotThreadSafe
public final class SecurityDSLWriter extends AbstractDSLWriter {

    /**
     * Initialising constructor.
     *
     * @param writer the writer to write lines to
     */
    public SecurityDSLWriter(CommandWriter writer) {
        super(writer);
    }

    public void setRolesForAnonymousSessions(Set<String> roles) {
        // The role set becomes the comma-separated list that follows the keyword phrase.
        writeCommand("set roles for anonymous sessions",
            formatStrings(roles));
    }

    public void setRolesForNamedSessions(Set<String> roles) {
        writeCommand("set roles for named sessions",
            formatStrings(roles));
    }

    public void setPermissions(
        String role,
        Set<GlobalPermission> permissions) {

        // Shares the leading set keyword with the default and per-path permission commands; the
        // phrase after the role tells them apart.
        writeCommand("set",
            format(role),
            "permissions",
            formatCollection(permissions));
    }

    public void setDefaultPathPermissions(
        String role,
        Set<PathPermission> permissions) {

        writeCommand("set",
            format(role),
            "default path permissions",
            formatCollection(permissions));
    }

    public void setPathPermissions(
        String role,
        String path,
        Set<PathPermission> permissions) {

        // The order is role, then the path keyword and path, then the permissions, which puts the
        // three operands at the child positions the parser reads.
        writeCommand("set",
            format(role),
            "path",
            format(path),
            "permissions",
            formatCollection(permissions));
    }

    public void removePathPermissions(String role, String path) {
        writeCommand(
            "remove",
            format(role),
            "permissions for path",
            format(path));
    }

    public void isolatePath(String path) {
        writeCommand("isolate path", format(path));
    }

    public void deisolatePath(String path) {
        writeCommand("deisolate path", format(path));
    }

    public void setRoleIncludes(String role, Set<String> includedRoles) {
        writeCommand(
            "set",
            format(role),
            "includes",
            formatStrings(includedRoles));
    }

    public void setRoleLockedBy(String role, String principal) {
        // Uses the set role phrase, unlike the other role commands that start with plain set.
        writeCommand(
            "set role",
            format(role),
            "locked by principal",
            format(principal));
    }

    public void setLanguageVersion(SecurityLanguageVersion version) {
        // The keyword and the number form one argument; for example, SECURITY_LANGUAGE_V2 writes
        // language version 2.
        writeCommand("language version " +
            version.version());
    }
}
