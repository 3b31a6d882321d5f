/*
 * Reads the server's system authentication configuration and builds the text scripts used to
 * change it. getSystemAuthentication sends a request with no body to the get service obtained in
 * the constructor, while the update service key goes to the superclass. ScriptBuilderImpl keeps
 * its commands as one newline-separated string. Every operation returns a fresh builder and leaves
 * the receiver unchanged, so a builder can be shared or branched: deny and abstain called on the
 * same builder give two independent scripts. Each command method checks its arguments for null,
 * starts from nextScript, appends keyword text with names and values passed through
 * quoteAndEscape, and wraps the result in a new builder.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.java7.Functions.identity;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * System authentication control implementation.
 */
@Immutable
public final class SystemAuthenticationControlImpl
        extends SecurityStoreFeatureImpl implements SystemAuthenticationControl {

    /**
     * Its request type is Void, so the only request ever sent through it is null.
     */
    private final ServiceReference<Void, SystemAuthenticationConfiguration> getSystemAuthentication;

    /**
     * Constructor.
     *
     * @param session the session that this feature is associated with
     * @param internalSession the internal session
     */
    public SystemAuthenticationControlImpl(Session session, InternalSession internalSession) {
        // The update service key is handed to the superclass; this class itself only sends the get
        // request.
        super(session, internalSession, CommonServices.UPDATE_SYSTEM_AUTHENTICATION);
        getSystemAuthentication = internalSession.getServiceLocator().obtainService(
            CommonServices.GET_SYSTEM_AUTHENTICATION);
    }

    @Override
    public CompletableFuture<SystemAuthenticationConfiguration> getSystemAuthentication() {
        // Null is the only value a Void request can carry; thenApply(identity()) returns a
        // dependent stage rather than the service's own future.
        return getSystemAuthentication.sendCommand(null).thenApply(identity());
    }

    @Override
    public ScriptBuilder scriptBuilder() {
        // Always starts from the empty script; the builder keeps no link to this feature or its
        // session.
        return new ScriptBuilderImpl();
    }

    @Immutable
    private static final class ScriptBuilderImpl implements ScriptBuilder {

        /**
         * The whole script so far, with commands separated by single newlines and empty for a
         * fresh builder. It never changes after construction, which is what lets builders be
         * shared.
         */
        private final String commands;

        ScriptBuilderImpl() {
            this("");
        }

        private ScriptBuilderImpl(String commands) {
            this.commands = commands;
        }

        /**
         * Starts the script of a new builder from this one, which is left unchanged. A newline
         * goes only between commands, never before the first or after the last. For example,
         * calling deny then abstain gives "deny anonymous connections\nabstain anonymous
         * connections".
         */
        private StringBuilder nextScript() {
            final StringBuilder next = new StringBuilder(commands);
            if (next.length() > 0) {
                next.append('\n');
            }
            return next;
        }

        @Override
        public ScriptBuilder addPrincipal(String name, String password, Set<String> roles) {
            // All three arguments are checked before any text is built, so a null argument throws
            // without producing a partial command.
            String nonNullName = requireNonNull(name, "name is null");
            String nonNullPassword = requireNonNull(password, "password is null");
            Set<String> nonNullRoles = requireNonNull(roles, "roles is null");

            final StringBuilder next = nextScript();
            next.append("add principal ")
                .append(quoteAndEscape(nonNullName))
                .append(' ')
                .append(quoteAndEscape(nonNullPassword));
            // The roles part is left out entirely when the set is empty, so a call with an empty
            // set gives only "add principal", the quoted name, a space and the quoted password.
            if (!nonNullRoles.isEmpty()) {
                next.append(' ');
                appendSet(next, nonNullRoles);
            }
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder addPrincipal(
                String name, String password, Set<String> roles, String lockingPrincipal) {
            // The locking principal is checked first, before the other arguments. The suffix is
            // appended to the whole script returned by the three-argument overload; because that
            // new command is the last line, " locked by " and the quoted principal land at the end
            // of it.
            String lp = requireNonNull(lockingPrincipal, "lockingPrincipal is null");
            return new ScriptBuilderImpl(addPrincipal(name, password, roles).script()
                + " locked by " + quoteAndEscape(lp));
        }

        @Override
        public ScriptBuilder setPassword(String principal, String password) {
            String nonNullPrincipal = requireNonNull(principal, "principal is null");
            String nonNullPassword = requireNonNull(password, "password is null");

            final StringBuilder next = nextScript();
            next.append("set password ")
                .append(quoteAndEscape(nonNullPrincipal))
                .append(' ')
                .append(quoteAndEscape(nonNullPassword));
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder verifyPassword(String principal, String password) {
            String nonNullPrincipal = requireNonNull(principal, "principal is null");
            String nonNullPassword = requireNonNull(password, "password is null");

            final StringBuilder next = nextScript();
            // Same layout as setPassword with a different keyword: the two quoted values separated
            // by a single space.
            next.append("verify password ")
                .append(quoteAndEscape(nonNullPrincipal))
                .append(' ')
                .append(quoteAndEscape(nonNullPassword));
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder assignRoles(String principal, Set<String> roles) {
            String nonNullPrincipal = requireNonNull(principal, "principal is null");
            Set<String> nonNullRoles = requireNonNull(roles, "roles is null");

            // Unlike addPrincipal, the role set is always written, even when it is empty, after a
            // trailing space.
            final StringBuilder next = nextScript();
            next.append("assign roles ")
                .append(quoteAndEscape(nonNullPrincipal))
                .append(' ');
            appendSet(next, nonNullRoles);
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder removePrincipal(String principal) {
            String nonNullPrincipal = requireNonNull(principal, "principal is null");

            final StringBuilder next = nextScript();
            next
                .append("remove principal ")
                .append(quoteAndEscape(nonNullPrincipal));
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder allowAnonymousConnections(Set<String> roles) {
            Set<String> nonNullRoles = requireNonNull(roles, "roles is null");

            final StringBuilder next = nextScript();
            // The trailing space separates the keyword from the set, and an empty set is still
            // written.
            next.append("allow anonymous connections ");
            appendSet(next, nonNullRoles);
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder denyAnonymousConnections() {
            final StringBuilder next = nextScript();
            next.append("deny anonymous connections");
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder abstainAnonymousConnections() {
            final StringBuilder next = nextScript();
            next.append("abstain anonymous connections");
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder trustClientProposedPropertyIn(String propertyName, Set<String> allowedValues) {
            String nonNullPropertyName = requireNonNull(propertyName, "propertyName is null");
            Set<String> nonNullAllowedValues = requireNonNull(allowedValues, "allowedValues is null");
            // An empty set is rejected before any text is built, whereas allowAnonymousConnections
            // accepts one.
            if (nonNullAllowedValues.isEmpty()) {
                throw new IllegalArgumentException("No allowed values provided");
            }

            final StringBuilder next = nextScript();
            next
                .append("trust client proposed property ")
                .append(quoteAndEscape(nonNullPropertyName))
                .append(" if value in ");
            appendSet(next, nonNullAllowedValues);
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder trustClientProposedPropertyMatches(String propertyName, String regex) {
            String nonNullPropertyName = requireNonNull(propertyName, "propertyName is null");
            String nonNullRegex = requireNonNull(regex, "regex is null");

            // Both the property name and the regex pass through quoteAndEscape, so the regex is
            // never written unquoted.
            final StringBuilder next = nextScript();
            next
                .append("trust client proposed property ")
                .append(quoteAndEscape(nonNullPropertyName))
                .append(" if value matches ")
                .append(quoteAndEscape(nonNullRegex));
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public ScriptBuilder ignoreClientProposedProperty(String propertyName) {
            String nonNullPropertyName = requireNonNull(propertyName, "propertyName is null");
            // Takes a single argument and writes no value condition, only the keyword and the
            // quoted property name.
            final StringBuilder next = nextScript();
            next
                .append("ignore client proposed property ")
                .append(quoteAndEscape(nonNullPropertyName));
            return new ScriptBuilderImpl(next.toString());
        }

        @Override
        public String script() {
            // Returns the empty string for a fresh builder; append relies on that to decide
            // whether to add anything.
            return commands;
        }

        @Override
        public ScriptBuilder append(ScriptBuilder other) {
            // A null other throws here. An empty other script returns this same builder, so no
            // stray newline is added; otherwise nextScript adds a newline only if this script is
            // non-empty, so appending "deny anonymous connections" to a fresh builder gives just
            // that one line.
            final String otherScript = other.script();
            if (!otherScript.isEmpty()) {
                final StringBuilder next = nextScript();
                next.append(otherScript);
                return new ScriptBuilderImpl(next.toString());
            }
            return this;
        }

        @Override
        public String toString() {
            // The full script text is embedded in the result, so its length grows with the script.
            return getClass().getSimpleName() + " [" + commands + "]";
        }
    }
}
