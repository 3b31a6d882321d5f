package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.TopicPermission;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptResult;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link SecurityControl}.
 */
@Immutable
public final class SecurityControlImpl extends SecurityStoreFeatureImpl implements SecurityControl {

    /**
     * Adaptor for {@link SecurityControl#getSecurity(ConfigurationCallback)} callbacks.
     */
    private static final ConfigurationContextCallback<ConfigurationCallback> GET_SECURITY_CALLBACK_ADAPTER =
        new ConfigurationContextCallback<ConfigurationCallback>() {

            @Override
            public void onReply(ConfigurationCallback callback, SecurityConfiguration configuration) {
                callback.onReply(configuration);
            }

            @Override
            public void onError(ConfigurationCallback callback, ErrorReason errorReason) {
                callback.onError(errorReason);
            }
        };

    /**
     * Constructor.
     *
     * @param session The session.
     * @param internalSession The session.
     */
    public SecurityControlImpl(
            Session session,
            InternalSession internalSession) {

        super(session, internalSession);
    }

    @Override
    public void getSecurity(ConfigurationCallback callback) throws IllegalArgumentException, SessionClosedException {
        // The callback is checked here because it becomes the context, and the context overload
        // only checks the adapter.
        getSecurity(
                requireNonNull(callback, "callback is null"),
                GET_SECURITY_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getSecurity(
            final C context,
            final ConfigurationContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        requireNonNull(callback, "callback is null");

        // The service is looked up on each call rather than held in a field. This keeps the class
        // free of mutable state, as its Immutable annotation requires.
        ServiceReference<Void, SecurityConfiguration> service = internalSession()
            .getServiceLocator()
            .obtainService(StandardServices.GET_SECURITY);

        // This request has no body, so null is sent as the Void payload.
        service.sendCommand(
            null,
            new ReferenceCallback<SecurityConfiguration>() {

                @Override
                public void onResponse(SecurityConfiguration response) {
                    // Both outcomes go to the callback with the caller's context unchanged.
                    callback.onReply(context, response);
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(t));
                }
            }
        );
    }


    @Override
    protected ServiceReference<SecurityCommandScript, SecurityCommandScriptResult> getUpdateStoreService() {
        // Looked up per call for the same reason as in getSecurity; updateStore in the base class
        // uses it to send scripts.
        return internalSession()
            .getServiceLocator()
            .obtainService(StandardServices.UPDATE_SECURITY)
            ;
    }

    @Override
    public ScriptBuilder scriptBuilder() {
        // One shared empty builder is safe because builders are immutable. Each call adds to a new
        // instance, so callers never see each other's commands.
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
            // Only the first command has no separator. For example, EMPTY.with("a").with("b")
            // gives "a\nb" with no leading or trailing newline.
            if (commands.isEmpty()) {
                return new ScriptBuilderImpl(command);
            }
            else {
                // A new builder is returned, and the receiver is left unchanged. An earlier
                // builder can therefore be reused as a common prefix.
                return new ScriptBuilderImpl(commands + "\n" + command);
            }
        }

        @Override
        public ScriptBuilder setRolesForAnonymousSessions(Set<String> roles) throws IllegalArgumentException {
            // For roles {"A", "B"} this adds set roles for anonymous sessions ['A' 'B']. The order
            // follows the set's iteration order.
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

            // The role is quoted and escaped so that spaces, quotes or backslashes in the name
            // cannot break the script. Permissions are written unquoted.
            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " permissions "
                        + SecurityStoreFeatureImpl
                            .permissionsToString(requireNonNull(permissions, "permissions is null")));
        }

        @Override
        public ScriptBuilder setDefaultTopicPermissions(String role, Set<TopicPermission> permissions)
            throws IllegalArgumentException {

            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " default topic permissions "
                        + SecurityStoreFeatureImpl
                            .permissionsToString(requireNonNull(permissions, "permissions is null")));
        }

        @Override
        public ScriptBuilder setTopicPermissions(String role, String topicPath, Set<TopicPermission> permissions)
            throws IllegalArgumentException {

            // Both role and topic path are quoted separately, so a path containing spaces stays
            // one token.
            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " topic "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(topicPath, "topicPath is null"))
                        + " permissions "
                        + SecurityStoreFeatureImpl
                            .permissionsToString(requireNonNull(permissions, "permissions is null")));
        }

        @Override
        public ScriptBuilder removeTopicPermissions(String role, String topicPath) throws IllegalArgumentException {
            return with("remove "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " permissions for topic "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(topicPath, "topicPath is null")));
        }

        @Override
        public ScriptBuilder setRoleIncludes(String role, Set<String> includedRoles) throws IllegalArgumentException {
            return with("set "
                        + SecurityStoreFeatureImpl.quoteAndEscape(requireNonNull(role, "role is null"))
                        + " includes "
                        + SecurityStoreFeatureImpl
                            .rolesToString(requireNonNull(includedRoles, "includedRoles is null")));
        }

        @Override
        public String script() {
            // The text is newline-separated commands and is empty for a builder with no commands;
            // updateStore treats an empty script as nothing to do.
            return commands;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [" + commands + ']';
        }
    }
}
