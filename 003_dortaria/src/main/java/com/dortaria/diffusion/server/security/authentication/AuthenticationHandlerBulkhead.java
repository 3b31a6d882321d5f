/*
 * Wraps an authentication handler so that an exception thrown from its authenticate call is logged
 * and turned into a denial instead of reaching the caller. The delegate receives the caller's
 * callback, wrapped by LoggingCallback when debug logging is on. toString forwards to the delegate
 * so that log lines name the wrapped handler.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter to protect against an AuthenticationHandler failing to call back the
 * authentication request.
 */
final class AuthenticationHandlerBulkhead implements AuthenticationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationHandlerBulkhead.class);
    private final AuthenticationHandler delegate;

    public AuthenticationHandlerBulkhead(AuthenticationHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void authenticate(
            String principal,
            Credentials credentials,
            SessionDetails sessionDetails,
            Callback callback) {
        try {
            // Only failures thrown synchronously from this call are caught; a handler that answers
            // later through the callback is not covered here.
            delegate.authenticate(principal, credentials, sessionDetails, LoggingCallback.create(callback, delegate.toString(), principal));
        } catch (Throwable t) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("SECURITY_AUTHENTICATION_HANDLER_EXCEPTION"),
                        delegate,
                        principal,
                        t);
            }

            // deny access if the handler fails
            callback.deny();

            // Errors are rethrown after the denial has been sent; other throwables end here.
            if (t instanceof Error) {
                throw (Error)t;
            }
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
