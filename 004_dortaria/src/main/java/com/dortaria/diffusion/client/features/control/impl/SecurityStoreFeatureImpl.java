package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.SecurityStoreFeature;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptResult;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;

import java.util.Collection;
import java.util.List;
import java.util.Set;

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

    /** Update store callback adapter. */
    private static final UpdateStoreContextCallback<UpdateStoreCallback> UPDATE_STORE_CALLBACK_ADAPTER = new UpdateStoreContextCallback<UpdateStoreCallback>() {

        @Override
        public void onSuccess(UpdateStoreCallback callback) {
            callback.onSuccess();
        }

        @Override
        public void onRejected(UpdateStoreCallback callback, Collection<ErrorReport> errors) {
            callback.onRejected(errors);
        }

        @Override
        public void onError(UpdateStoreCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }
    };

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
     * Constructor.
     *
     * @param session Session to the server.
     * @param internalSession internal session to the server.
     */
    SecurityStoreFeatureImpl(
            Session session,
            InternalSession internalSession) {

        super(session, internalSession);
    }

    @Override
    public final void updateStore(String commandScript, UpdateStoreCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        // The callback is used as the context and checked here, because the context overload only
        // checks the adapter.
        updateStore(commandScript, requireNonNull(callback, "callback is null"), UPDATE_STORE_CALLBACK_ADAPTER);
    }

    @Override
    public final <C> void updateStore(
            String commandScript,
            final C context,
            final UpdateStoreContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        requireNonNull(callback, "callback is null");

        // An empty script sends no request. Success is reported at once, on the calling thread,
        // before this method returns.
        if (requireNonNull(commandScript, "commandScript is null").isEmpty()) {
            // Nothing to do
            callback.onSuccess(context);
            return;
        }

        // The target service is supplied by the subclass, so this same path updates whichever
        // store the subclass names.
        getUpdateStoreService().sendCommand(
            new SecurityCommandScript(commandScript),
            new ReferenceCallback<SecurityCommandScriptResult>() {

                @Override
                public void onResponse(SecurityCommandScriptResult result) {
                    final List<ErrorReport> errors = result.getErrors();
                    // Success is reported only when the server returns no errors. Any error in the
                    // list means the whole script is reported as rejected.
                    if (errors.isEmpty()) {
                        callback.onSuccess(context);
                    }
                    else {
                        callback.onRejected(context, errors);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(t));
                }
            }
        );
    }

    /**
     * Get the service used to update the store.
     *
     * @return The service.
     */
    protected abstract ServiceReference<SecurityCommandScript, SecurityCommandScriptResult>
        getUpdateStoreService();
}
