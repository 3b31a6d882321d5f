/*
 * Reads the security configuration through the GET_SECURITY service and builds command scripts for
 * the inherited updateStore, which sends them through UPDATE_SECURITY. Builders are immutable.
 * scriptBuilder() returns a shared empty builder, and each builder method returns a new builder
 * with one more command line added. Role names, paths and principals are quoted and escaped by the
 * static helpers of SecurityStoreFeatureImpl. A caller chains builder calls, reads script(), and
 * passes that text to updateStore; an empty script there completes without sending a request.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link SecurityControl}.
 */
@Immutable
public final class SecurityControlImpl extends SecurityStoreFeatureImpl implements SecurityControl {

    /**
     * The service that reads the security configuration.
     */
    private final ServiceReference<Void, SecurityConfiguration> getSecurity;

    /**
     * Constructor.
     *
     * @param session The session.
     * @param internalSession The session.
     */
    public SecurityControlImpl(
            Session session,
            InternalSession internalSession) {

        // Passing UPDATE_SECURITY makes the superclass bind updateStore to the security update
        // service, so scripts built here are applied to the security store.
        super(session, internalSession, CommonServices.UPDATE_SECURITY);
        // The reference is obtained once, from the same service locator as the superclass, and
        // reused by every getSecurity call.
        getSecurity = internalSession.getServiceLocator().obtainService(CommonServices.GET_SECURITY);
    }

    @Override
    public CompletableFuture<SecurityConfiguration> getSecurity() {
        // The read service takes no request value, so null is sent; the returned future completes
        // with whatever configuration the service answers.
        return getSecurity.sendCommand(null);
    }

    @Override
    public ScriptBuilder scriptBuilder() {
        // Because builders never change, one empty instance can serve every caller; each builder
        // call returns a new instance and leaves EMPTY untouched.
        return ScriptBuilderImpl.EMPTY;
    }

    /**
     * Default implementation of {@link ScriptBuilder}.
     */
    @Immutable
    private static final class ScriptBuilderImpl implements ScriptBuilder {

        /**
         * Empty script builder.
         */
        private static final ScriptBuilder EMPTY = new ScriptBuilderImpl("");

        /**
         * Command script.
         */
        private final String commands;

        /**
         * Constructor.
         *
         * @param commands Command script.
         */
        private ScriptBuilderImpl(String commands) {
            this.commands = commands;
        }

        /**
         * Add a command to the command script.
         *
         * @param command The command.
         * @return The script builder.
         */
        private ScriptBuilder with(String command) {
            // The first command is stored as given, so a script never starts with a newline; later
            // commands are joined with "\n". For example, adding "isolate path 'a'" to EMPTY gives
            // that text alone; then adding "deisolate path 'b'" gives "isolate path 'a'\ndeisolate
            // path 'b'".
            if (commands.isEmpty()) {
                return new ScriptBuilderImpl(command);
            }
            else {
                return new ScriptBuilderImpl(commands + "\n" + command);
            }
        }

        @Override
        public ScriptBuilder setRolesForAnonymousSessions(Set<String> roles) throws IllegalArgumentException {
            // rolesToString writes a bracketed, space-separated list of quoted names in the set's
            // iteration order, so {A, B} may become ['A' 'B']; an empty set gives [].
            return with("set roles for anonymous sessions "
                        + SecurityStoreFeatureImpl.rolesToString(requireNonNull(roles, "roles is null")));
        }

        @Override
        public ScriptBuilder setRolesForNamedSessions(Set<String> roles) throws IllegalArgumentException {
            return with("set roles for named sessions "
                        + SecurityStoreFeatureImpl.rolesToString(requireNonNull(roles, "roles is null")));
        }

        @Override
        public ScriptBuilder setGlobalPermissions(String role, Set<GlobalPermission> permissions)
            throws IllegalArgumentException {

            // The role is quoted, but each permission is written bare inside the brackets, using
            // its toString value.
            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " permissions "
                        + SecurityStoreFeatureImpl
                            .permissionsToString(requireNonNull(permissions, "permissions is null")));
        }

        @Override
        public ScriptBuilder setDefaultPathPermissions(String role, Set<PathPermission> permissions)
            throws IllegalArgumentException {

            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " default path permissions "
                        + SecurityStoreFeatureImpl
                            .permissionsToString(requireNonNull(permissions, "permissions is null")));
        }

        @Override
        public ScriptBuilder setPathPermissions(String role, String path, Set<PathPermission> permissions)
            throws IllegalArgumentException {

            // Both role and path are quoted separately, so a path containing spaces stays
            // one token.
            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " path "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(path, "path is null"))
                        + " permissions "
                        + SecurityStoreFeatureImpl
                            .permissionsToString(requireNonNull(permissions, "permissions is null")));
        }

        @Override
        public ScriptBuilder removePathPermissions(String role, String path) throws IllegalArgumentException {
            return with("remove "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " permissions for path "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(path, "path is null")));
        }

        @Override
        public ScriptBuilder isolatePath(String path) throws IllegalArgumentException {
            // Quoting escapes embedded quotes and backslashes, so the path a'b becomes 'a\'b' and
            // stays a single token.
            return with("isolate path "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(path, "path is null")));
        }

        @Override
        public ScriptBuilder deisolatePath(String path) throws IllegalArgumentException {
            return with("deisolate path "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(path, "path is null")));
        }

        @Override
        public ScriptBuilder setRoleLockedByPrincipal(String role, String principal) throws IllegalArgumentException {
            // Role and principal are each quoted, so either may contain spaces.
            return with("set role "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " locked by principal "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(principal, "principal is null")));
        }

        @Override
        public ScriptBuilder append(ScriptBuilder further) throws IllegalArgumentException {
            // A null argument fails here. The other builder's script, which may span several
            // lines, is joined after this script's last command with a single newline.
            final String furtherCommands = requireNonNull(further, "further is null").script();
            // Appending an empty script leaves this builder's script as it is.
            return furtherCommands.isEmpty() ? this : with(furtherCommands);
        }

        @Override
        public ScriptBuilder setRoleIncludes(String role, Set<String> includedRoles) throws IllegalArgumentException {
            // The included roles use the same bracketed, quoted list as the session role commands.
            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " includes "
                        + SecurityStoreFeatureImpl
                            .rolesToString(requireNonNull(includedRoles, "includedRoles is null")));
        }

        @Override
        public String script() {
            return commands;
        }

        @Override
        public String toString() {
            // The whole script appears between the brackets, including any embedded newlines.
            return getClass().getSimpleName() + " [" + commands + ']';
        }
    }
}
