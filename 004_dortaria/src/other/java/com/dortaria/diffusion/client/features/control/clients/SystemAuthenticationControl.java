package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.SessionClosedException;

import java.util.Collection;
import java.util.Set;

/**
 * An API for updating and retrieving the system authentication store.
 *
 * Authentication in Diffusion is controlled by actions defined by the store. If
 * a session is refused access by the store, the server will use rules defined
 * by the {@link AuthenticationControl} feature to decide what action to take.
 */
public interface SystemAuthenticationControl extends SecurityStoreFeature {

    /**
     * A principal as represented in the security store.
     */
    interface SystemPrincipal {

        /**
         * The name of the assigned principal.
         *
         * @return the principal name
         */
        String getName();

        /**
         * The set of roles assigned to the principal.
         *
         * @return the set of assigned roles
         */
        Set<String> getAssignedRoles();
    }

    /**
     * The action to apply to anonymous connections.
     */
    enum AnonymousConnectionAction {
        /**
         * Allow the connection as anonymous.
         */
        ALLOW,
        /**
         * Deny the connection.
         */
        DENY,
        /**
         * Abstain from making a decision.
         */
        ABSTAIN
    }

    /**
     * The system authentication configuration as represented in the security
     * store.
     */
    interface SystemAuthenticationConfiguration {

        /**
         * The principals defined in the security store.
         *
         * @return the principals
         */
        Collection<SystemPrincipal> getPrincipals();

        /**
         * The action to be applied to anonymous connections.
         *
         * @return the anonymous action
         */
        AnonymousConnectionAction getAnonymousAction();

        /**
         * The roles applied to anonymous connections if allowed.
         *
         * @return the roles to be applied
         */
        Set<String> getRolesForAnonymousSessions();
    }

    /**
     * Receive the response to
     * {@link SystemAuthenticationControl#getSystemAuthentication(ConfigurationCallback)}.
     */
    interface ConfigurationCallback extends Callback {

        /**
         * The configuration has been downloaded successfully.
         *
         * @param configuration the configuration downloaded
         */
        void onReply(SystemAuthenticationConfiguration configuration);
    }

    /**
     * Receive the response to
     * {@link SystemAuthenticationControl#getSystemAuthentication(Object, ConfigurationContextCallback)}.
     *
     * @param <C> the context type used
     */
    interface ConfigurationContextCallback<C> extends ContextCallback<C> {

        /**
         * The configuration has been retrieved successfully.
         *
         * @param context the user supplied context
         * @param configuration the configuration downloaded
         */
        void onReply(C context, SystemAuthenticationConfiguration configuration);
    }

    /**
     * A builder to generate a script to update the store.
     *
     * Each method that appends scripts to the builders script returns the
     * builder as the return value. This allows the builder to be used with
     * the 'fluent' style of coding. For example:
     * <pre>
     *     builder
     *         .assignRoles("principalName", roles)
     *         .addPrincipal("newPrincipal", "password1", roles)
     *         .verifyPassword(anExistingPrincipal, aPassword)
     *         .script();
     * </pre>
     * is the same as calling each method on the builder without capturing
     * the return value.
     */
    interface ScriptBuilder {

        /**
         * Add a principal to the store.
         *
         * This may throw an IllegalArgumentException if:
         * <ul>
         * <li>any parameter is null.
         * <li>a parameter contains a null.
         * <li>the name parameter is empty string.
         * <li>password is empty string.
         * </ul>
         *
         * @param name the principal name to add
         * @param password to add for principal
         * @param roles to assign the principal
         * @return the ScriptBuilder
         * @throws IllegalArgumentException see above.
         */
        ScriptBuilder addPrincipal(
            String name, String password, Set<String> roles)
        throws IllegalArgumentException;

        /**
         * Set the password for an existing principal.
         *
         * This will throw an IllegalArgumentException if:
         * <ul>
         * <li>the name parameter is empty string.
         * <li>password is empty string.
         * <li>the principal does not exist.
         * </ul>
         *
         * @param name the name of an existing principal
         * @param password to set for principal
         * @return the ScriptBuilder
         * @throws IllegalArgumentException see above
         */
        ScriptBuilder setPassword(String name, String password)
        throws IllegalArgumentException;

        /**
         * Verify the password of an existing principal.
         *
         * This will throw an IllegalArgumentException if:
         * <ul>
         * <li>the name parameter is empty string.
         * <li>password is empty string.
         * <li>the principal does not exist.
         * </ul>
         *
         * @param name the name of an existing principal
         * @param challengePassword the challenge password for the principal
         * @return the ScriptBuilder
         * @throws IllegalArgumentException see above
         */
        ScriptBuilder verifyPassword(String name, String challengePassword)
        throws IllegalArgumentException;

        /**
         * Assign/remove roles to an existing name.
         *
         * This will throw an IllegalArgumentException if:
         * <ul>
         * <li>the name parameter is empty string.
         * <li>the principal does not exist.
         * <li>parameter contains a null or empty string.
         * </ul>
         *
         * @param name to assign roles to
         * @param roles to assign to principal
         * @return the ScriptBuilder
         * @throws IllegalArgumentException see above
         */
        ScriptBuilder assignRoles(String name, Set<String> roles)
        throws IllegalArgumentException;

        /**
         * Remove a principal.
         *
         * This will throw an IllegalArgumentException if:
         * <ul>
         * <li>the name parameter is empty string.
         * <li>the principal does not exist.
         * </ul>
         *
         * @param name the name of principal to remove
         * @return the ScriptBuilder
         * @throws IllegalArgumentException see above
         */
        ScriptBuilder removePrincipal(String name)
        throws IllegalArgumentException;

        /**
         * Set the anonymous connection policy to 'allow' with the given
         * default roles.
         *
         * This will throw an IllegalArgumentException if the roles contains a
         * null or empty string.
         *
         * @param roles to allow the connection with
         * @return the ScriptBuilder
         * @throws IllegalArgumentException see above
         */
        ScriptBuilder allowAnonymousConnections(Set<String> roles)
        throws IllegalArgumentException;

        /**
         * Set the anonymous connection policy to 'deny'.
         *
         * @return the ScriptBuilder
         * @throws IllegalArgumentException never
         */
        ScriptBuilder denyAnonymousConnections()
        throws IllegalArgumentException;

        /**
         * Set the anonymous connection policy to 'abstain'.
         *
         * @return the ScriptBuilder
         * @throws IllegalArgumentException never
         */
        ScriptBuilder abstainAnonymousConnections()
        throws IllegalArgumentException;

        /**
         * Return the script in the current state.
         *
         * @return the current script state.
         */
        String script();
    }

    /**
     * Retrieve the system authentication configuration from the server's
     * security store.
     *
     * @param callback to notify on completion
     * @throws IllegalArgumentException if a mandatory argument is null
     * @throws SessionClosedException if the session is closed
     */
    void getSystemAuthentication(ConfigurationCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Retrieve the system authentication configuration from the server's
     * security store.
     *
     * @param context for inclusion with callback
     * @param callback to notify on completion
     * @param <C> the context type
     * @throws IllegalArgumentException if a mandatory argument is null
     * @throws SessionClosedException if the session is closed
     */
    <C> void getSystemAuthentication(
        C context,
        ConfigurationContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException;

    /**
     * Creates a {@link ScriptBuilder} object.
     *
     * @return new script builder.
     */
    ScriptBuilder scriptBuilder();
}
