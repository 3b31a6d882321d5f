package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.TopicPermission;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An API for being able to establish and change many aspects of the server
 * configuration. This uses the "script language" API to define the commands
 * used to configure the server.
 *
 */
public interface SecurityControl extends SecurityStoreFeature {

    /**
     * A Role.
     *
     * Consists of:
     * <ul>
     * <li>a set of global permissions the role is assigned.</li>
     * <li>a set of permissions to apply to a set of sub-paths.</li>
     * <li>a set of inclusions of other roles of which this Role is a
     * super-set.</li>
     * </ul>
     */
    interface Role {
        /**
         * The role name.
         *
         * @return the role name
         */
        String getName();

        /**
         * The global permissions.
         *
         * @return the permissions.
         */
        Set<GlobalPermission> getGlobalPermissions();

        /**
         * The default topic (&lt;empty string&gt;) permissions.
         *
         * @return the permissions.
         */
        Set<TopicPermission> getDefaultTopicPermissions();

        /**
         * The sub-path permissions.
         *
         * @return the permissions.
         */
        Map<String, Set<TopicPermission>> getTopicPermissions();

        /**
         * The set of the roles the role includes.
         *
         * @return the included roles.
         */
        Set<String> getIncludedRoles();
    }


    /**
     * The security configuration of the server.
     */
    interface SecurityConfiguration {
        /**
         * Get the set of roles assigned to anonymous sessions by default.
         *
         * @return the set of roles.
         */
        Set<String> getRolesForAnonymousSessions();

        /**
         * Get the set of roles assigned to a named session by default.
         *
         * @return the set of roles.
         */
        Set<String> getRolesForNamedSessions();

        /**
         * Get the first level role objects.
         * <p>
         * Note: the roles included by the roles will not be given.
         *
         * @return the list of roles
         */
        List<Role> getRoles();
    }

    /**
     * A builder for creating a security store script.
     * <p>
     * Each method that appends scripts to the builders script returns the
     * builder as the return value. This allows the builder to be used with
     * the 'fluent' style of coding. For example:
     * <pre>
     *     builder
     *         .setGlobalPermissions("Role1", globalPermissions)
     *         .setRoleIncludes("Role2", roles)
     *         .script();
     * </pre>
     * is the same as calling each method on the builder without capturing
     * the return value.
     */
    interface ScriptBuilder {

        /**
         * Set the roles assigned to anonymous security sessions by default.
         *
         * @param roles the roles to assign.
         * @return the ScriptBuilder.
         * @throws IllegalArgumentException if parameter is null.
         */
        ScriptBuilder setRolesForAnonymousSessions(Set<String> roles)
        throws IllegalArgumentException;

        /**
         * Set the roles assigned to named security sessions by default.
         *
         * @param roles the roles to assign.
         * @return the ScriptBuilder.
         * @throws IllegalArgumentException if parameter is null.
         */
        ScriptBuilder setRolesForNamedSessions(Set<String> roles)
        throws IllegalArgumentException;

        /**
         * Set the global permissions for the named role.
         *
         * @param roleName the role to set the global permissions on.
         * @param globalPermissions the global permissions.
         * @return the ScriptBuilder.
         * @throws IllegalArgumentException if any parameter is null or is empty
         * string.
         */
        ScriptBuilder setGlobalPermissions(
            String roleName,
            Set<GlobalPermission> globalPermissions)
        throws IllegalArgumentException;

        /**
         * Set the default permissions for the named role.
         *
         * @param roleName the role to set the default permissions on.
         * @param permissions the default permissions.
         * @return the ScriptBuilder.
         * @throws IllegalArgumentException if any parameter is null or is empty
         * string.
         */
        ScriptBuilder setDefaultTopicPermissions(
            String roleName, Set<TopicPermission> permissions)
        throws IllegalArgumentException;

        /**
         * Set the topic permissions for the named role.
         *
         * @param roleName the role to set the permissions on.
         * @param topic the topic to set the permission on.
         * @param permissions the permissions.
         * @return the ScriptBuilder.
         * @throws IllegalArgumentException if any parameter is null or
         * the roleName or topic is empty string.
         */
        ScriptBuilder setTopicPermissions(
            String roleName, String topic, Set<TopicPermission> permissions)
        throws IllegalArgumentException;

        /**
         * Remove topic permissions for the named role.
         *
         * @param roleName the role to remove the permissions on.
         * @param topic the topic to remove the permission for.
         * @return the ScriptBuilder.
         * @throws IllegalArgumentException if an argument is invalid.
         */
        ScriptBuilder removeTopicPermissions(String roleName, String topic)
        throws IllegalArgumentException;

        /**
         * Set the roles to be included by this named role.
         *
         * @param roleName the role to include other roles.
         * @param includedRoleNames the included role names.
         * @return the ScriptBuilder.
         * @throws IllegalArgumentException if any parameter is null or
         * is/contains the empty string.
         */
        ScriptBuilder setRoleIncludes(
            String roleName, Set<String> includedRoleNames)
        throws IllegalArgumentException;

        /**
         * Return the script in the current state.
         *
         * @return script to define the state of the store.
         */
        String script();

    }

    /**
     * Receive the response to
     * {@link SecurityControl#getSecurity(ConfigurationCallback)}.
     */
    interface ConfigurationCallback extends Callback {

        /**
         * The security configuration has been retrieved successfully.
         *
         * @param configuration the configuration downloaded
         */
        void onReply(SecurityConfiguration configuration);
    }

    /**
     * Receive the response to
     * {@link SecurityControl#getSecurity(Object, ConfigurationContextCallback)}.
     *
     * @param <C> the context type
     */
    interface ConfigurationContextCallback<C> extends
        ContextCallback<C> {

        /**
         * The security configuration has been retrieved successfully.
         *
         * @param context the user supplied context
         * @param configuration the configuration downloaded
         */
        void onReply(C context, SecurityConfiguration configuration);
    }

    /**
     * Request the security configuration from the server.
     *
     * @param callback to notify on completion
     * @throws IllegalArgumentException if a mandatory argument is null
     * @throws SessionClosedException if the session is closed
     */
    void getSecurity(ConfigurationCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Request the security configuration from the server.
     *
     * @param context to include in callback
     * @param callback to notify on completion
     * @param <C> the context type
     * @throws IllegalArgumentException if a mandatory argument is null
     * @throws SessionClosedException if the session is closed
     */
    <C> void getSecurity(
        C context,
        ConfigurationContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException;

    /**
     * Creates a {@link ScriptBuilder} object.
     *
     * @return a configuration script builder.
     */
    ScriptBuilder scriptBuilder();
}
