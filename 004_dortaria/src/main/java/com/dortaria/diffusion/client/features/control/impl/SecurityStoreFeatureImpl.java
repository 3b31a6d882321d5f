package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.control.clients.SecurityStoreFeature;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Common implementation of {@link SecurityStoreFeature}.
 */
abstract class SecurityStoreFeatureImpl extends AbstractFeature implements SecurityStoreFeature {
    /** Space character. */
    private static final char SPACE = ' ';

    /** Backslash character. */
    private static final char BACKSLASH = '\\';

    /** Single quote character. */
    private static final char SINGLE_QUOTE = '\'';

    /**
     * Surround a string with quotes, escaping embedded quotes and backslashes.
     *
     * @param s The input string
     * @return The quoted copy of s
     */
    protected static String quoteAndEscape(final String s) {
        // The capacity is only a starting size. A length of 20 gives 22, and the builder grows if
        // escaping needs more.
        final StringBuilder sb = new StringBuilder((int)(s.length() * 1.1)); // Add 10% for quoting and escaping
        sb.append(SINGLE_QUOTE);
        // Fast path: with no quote or backslash present, the text is copied unchanged between the
        // quotes.
        if (s.indexOf(SINGLE_QUOTE) < 0 && s.indexOf(BACKSLASH) < 0) {
            sb.append(s);
        } else {
            for (int i = 0; i < s.length(); ++i) {
                final char c = s.charAt(i);
                // Each quote or backslash gets a backslash in front. it's becomes 'it\'s' and a\b
                // becomes 'a\\b'.
                if (c == SINGLE_QUOTE || c == BACKSLASH) {
                    sb.append(BACKSLASH);
                }
                sb.append(c);
            }
        }
        sb.append(SINGLE_QUOTE);
        return sb.toString();
    }

    /**
     * Convert a set of roles to quoted strings inside a square-bracket-delimited list.
     *
     * @param roles The roles to be converted
     * @return The roles, converted to a string
     */
    protected static String rolesToString(final Set<String> roles) {
        // An empty set gives "[]". Elements are separated by one space, with no trailing
        // separator, as in ['A' 'B'].
        final StringBuilder result = new StringBuilder(roles.size() * 20);

        result.append('[');

        boolean first = true;
        for (final String r : roles) {
            if (first) {
                first = false;
            }
            else {
                result.append(SPACE);
            }

            result.append(quoteAndEscape(r));
        }

        result.append(']');

        return result.toString();
    }

    /**
     * Convert a set of permissions to strings inside a square-bracket-delimited list.
     *
     * @param permissions The permissions to be converted
     * @return The permissions, as a string
     */
    protected static String permissionsToString(final Set<? extends Permission> permissions) {
        final StringBuilder result = new StringBuilder(permissions.size() * 10);

        result.append('[');

        boolean first = true;
        for (final Permission p : permissions) {
            if (first) {
                first = false;
            }
            else {
                result.append(SPACE);
            }

            // Permissions are not quoted; the script uses each permission's toString form as the
            // token.
            result.append(p.toString());
        }

        result.append(']');

        return result.toString();
    }

    /**
     * The service that updates the store.
     */
    private final ServiceReference<SecurityCommandScript, ErrorReportList> updateStoreService;

    /**
     * Constructor.
     *
     * @param session Session to the server.
     * @param internalSession internal session to the server.
     * @param updateStoreService the definition of the service that updates the store.
     */
    SecurityStoreFeatureImpl(
            Session session,
            InternalSession internalSession,
            ServiceDefinition<SecurityCommandScript, ErrorReportList> updateStoreService) {

        super(session, internalSession);
        this.updateStoreService = internalSession.getServiceLocator().obtainService(updateStoreService);
    }

    @Override
    public final CompletableFuture<?> updateStore(String commandScript) {
        // An empty script sends no request and completes at once.
        if (requireNonNull(commandScript, "commandScript is null").isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // The target service is supplied by the subclass, so this same path updates whichever
        // store the subclass names. Any error in the list means the whole script is rejected.
        return updateStoreService
            .sendCommand(new SecurityCommandScript(commandScript))
            .thenApply(result -> {
                final List<ErrorReport> errors = result.getErrors();
                if (!errors.isEmpty()) {
                    throw new ScriptException("Script rejected", errors);
                }
                return null;
            });
    }

    /**
     * Append a set of roles to a script, as a list of quoted names.
     *
     * @param commands the script
     * @param roles the roles
     */
    protected static void appendSet(StringBuilder commands, Set<String> roles) {
        commands.append(rolesToString(roles));
    }
}
