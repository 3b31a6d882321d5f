package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Used throughout the server when another {@link Authenticator} is needed.
 * It gives a place to catch and log anything that fails so it is easy to place
 * the blame where it belongs.
 *
 */
final class ServerAuthenticatorBulkhead implements ServerAuthenticator {
    private static final Logger LOG = I18nLogger.getLogger(ServerAuthenticatorBulkhead.class);

    private final Authenticator theDelegate;

    /**
     * Constructor.
     *
     * @param delegate the underlying {@link Authenticator}
     */
    ServerAuthenticatorBulkhead(Authenticator delegate) {
        theDelegate = delegate;
    }

    @Override
    public void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Callback callback) {
        // The delegate runs with no authenticated principal in the current context. The resource
        // restores the previous state when the block exits, including on exception.
        try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
            theDelegate.authenticate(
                principal,
                credentials,
                sessionProperties,
                proposedProperties,
                LoggingAuthenticatorCallback.createCallback(callback, theDelegate, principal));
        } catch (Exception ex) {
            // Log the exception rather than swallowing it
            LOG.error("SECURITY_AUTHENTICATION_HANDLER_EXCEPTION", theDelegate, principal, ex);
            // Always deny, rather than failing
            callback.deny();
        } catch (Throwable t) {
            // Also log errors
            LOG.error("SECURITY_AUTHENTICATION_HANDLER_EXCEPTION", theDelegate, principal, t);
            // An Error still denies, so the caller gets a decision, and is then rethrown.
            // Exceptions are only logged and denied.
            callback.deny();
            // Make sure to re-throw errors
            throw t;
        }
    }

    @Override
    public String toString() {
        // Pass through the string representation also.
        return "Server Authenticator : " + theDelegate.toString();
    }
}
