/*
 * Fetches the server's system authentication configuration and builds text scripts for updating
 * it. The fetch obtains its service on each call, sends a null request and forwards the reply or
 * error to a context callback; the no-context form pairs the user's callback with a static
 * forwarding adapter. Updates are sent by the inherited security-store logic, which gets its
 * service from getUpdateStoreService. Scripts start from one shared empty builder, and each
 * builder method returns a new builder holding one more newline-separated command line, so earlier
 * builders never change.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptResult;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the client system authentication control feature.
 *
 */
@Immutable
public final class SystemAuthenticationControlImpl
        extends SecurityStoreFeatureImpl
        implements SystemAuthenticationControl {

    /**
     * Used by the no-context overload, which passes the user's callback as the context; each
     * method forwards to that callback without its context argument.
     */
    private static final ConfigurationContextCallback<ConfigurationCallback>
            GET_SYSTEM_AUTHENTICATION_CALLBACK_ADAPTER =
            new ConfigurationContextCallback<ConfigurationCallback>() {

                @Override
                public void onReply(
                        ConfigurationCallback callback,
                        SystemAuthenticationConfiguration configuration) {

                    callback.onReply(configuration);
                }

                @Override
                public void onError(ConfigurationCallback callback, ErrorReason errorReason) {

                    callback.onError(errorReason);
                }
            };

    /**
     * Constructor
     */
    public SystemAuthenticationControlImpl(
            Session session,
            InternalSession internalSession) {

        super(session, internalSession);
    }

    @Override
    public void getSystemAuthentication(ConfigurationCallback callback) {

        getSystemAuthentication(
                requireNonNull(callback, "callback is null"), GET_SYSTEM_AUTHENTICATION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getSystemAuthentication(
            final C context, final ConfigurationContextCallback<C> callback) {

        // Checked before any service lookup, because the response handlers depend on it.
        requireNonNull(callback, "callback is null");

        // Looked up on every call rather than cached in a field.
        ServiceReference<Void, SystemAuthenticationConfiguration> service
                = internalSession()
                .getServiceLocator()
                .obtainService(StandardServices.GET_SYSTEM_AUTHENTICATION);

        // The request is null because this service's request type is Void; all the information
        // comes back in the response.
        service.sendCommand(
                null,
                new ReferenceCallback<SystemAuthenticationConfiguration>() {

                    @Override
                    public void onResponse(SystemAuthenticationConfiguration response) {

                        callback.onReply(context, response);
                    }

                    @Override
                    public void onFailure(Throwable reason) {

                        // Failures are converted to an ErrorReason and delivered only to the
                        // callback.
                        callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                    }
                });
    }

    /**
     * Supplies the update service that the superclass expects; like the fetch, it does a fresh
     * lookup each time.
     */
    @Override
    protected ServiceReference<SecurityCommandScript, SecurityCommandScriptResult> getUpdateStoreService() {

        return internalSession()
                .getServiceLocator()
                .obtainService(StandardServices.UPDATE_SYSTEM_AUTHENTICATION);
    }

    @Override
    public ScriptBuilder scriptBuilder() {

        // Every call returns the same empty builder. Because builder methods return new instances,
        // chaining from it never alters it.
        return ScriptBuilderImpl.EMPTY;
    }

    /**
     * {@link ScriptBuilder} implementation. Stores commands scripted so far and
     * is returned from create methods to allow chaining.
     */
    @Immutable
    private static final class ScriptBuilderImpl implements ScriptBuilder {

        /**
         * Separator placed between a command's arguments.
         */
        private static final char SPACE = ' ';

        /**
         * The empty command script.
         */
        private static final ScriptBuilder EMPTY = new ScriptBuilderImpl("");

        /**
         * Current script.
         */
        private final String commands;

        /**
         * Private constructor to force the use of {@link #EMPTY}.
         */
        private ScriptBuilderImpl(String commands) {
            this.commands = commands;
        }

        /**
         * Add the command to the script. If the script is not empty, a line separator is added
         * between commands.
         * <p>
         * The command is the command name in lower case, followed by a space separated list of
         * arguments.
         *
         * @param command added to the script
         * @return the new script with the command appended.
         */
        private ScriptBuilder with(String command) {
            // The first command gets no leading newline. For example, EMPTY.with("a") holds "a",
            // and then .with("b") holds "a\nb".
            if (commands.isEmpty()) {
                return new ScriptBuilderImpl(command);
            }
            return new ScriptBuilderImpl(commands + '\n' + command);
        }

        @Override
        public ScriptBuilder addPrincipal(String name, String password, Set<String> roles)
                throws IllegalArgumentException {

            // The roles part is dropped when the set is empty. An empty set gives the command, the
            // quoted name, a space and the quoted password, with no trailing space; a null set
            // still throws.
            return with("add principal " +
                    quoteAndEscape(requireNonNull(name, "name is null")) +
                    SPACE +
                    quoteAndEscape(requireNonNull(password, "password is null")) +
                    (requireNonNull(roles, "roles is null").isEmpty() ? "" : SPACE + rolesToString(roles)));
        }

        @Override
        public ScriptBuilder setPassword(String principal, String password)
                throws IllegalArgumentException {

            return with("set password " +
                    quoteAndEscape(requireNonNull(principal, "principal is null")) +
                    SPACE +
                    quoteAndEscape(requireNonNull(password, "password is null")));
        }

        @Override
        public ScriptBuilder verifyPassword(String principal, String password)
                throws IllegalArgumentException {

            return with("verify password " +
                    quoteAndEscape(requireNonNull(principal, "principal is null")) +
                    SPACE +
                    quoteAndEscape(requireNonNull(password, "password is null")));
        }

        @Override
        public ScriptBuilder assignRoles(String principal, Set<String> roles)
                throws IllegalArgumentException {

            // Unlike addPrincipal, the roles text is always appended here, even when the set is
            // empty.
            return with("assign roles " +
                    quoteAndEscape(requireNonNull(principal, "principal is null")) +
                    SPACE +
                    rolesToString(requireNonNull(roles, "roles is null")));
        }

        @Override
        public ScriptBuilder removePrincipal(String principal) throws IllegalArgumentException {

            return with("remove principal " +
                    quoteAndEscape(requireNonNull(principal, "principal is null")));
        }

        @Override
        public ScriptBuilder allowAnonymousConnections(Set<String> roles) throws IllegalArgumentException {
            // Roles are required here, and the null-check message is just "roles".
            return with("allow anonymous connections " +
                rolesToString(requireNonNull(roles, "roles")));
        }
        
        @Override
        public ScriptBuilder denyAnonymousConnections() throws IllegalArgumentException {
            // Takes no arguments, so the command is fixed text.
            return with("deny anonymous connections");
        }
        
        @Override
        public ScriptBuilder abstainAnonymousConnections() throws IllegalArgumentException {
            return with("abstain anonymous connections");
        }

        @Override
        public String script() {
            // Returns the whole accumulated script; for EMPTY this is the empty string.
            return commands;
        }

        @Override
        public String toString() {
            // The brackets are added for display only and are not part of script().
            return getClass().getSimpleName() + " [" + commands + ']';
        }
    }
}
