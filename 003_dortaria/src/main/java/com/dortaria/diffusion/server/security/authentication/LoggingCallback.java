/*
 * Decorates an authentication callback so that each decision is written to the debug log before
 * being passed unchanged to the wrapped callback. Each log line names the deciding handler's
 * description and the principal. The decorator is only built when debug logging is enabled at
 * creation time, so nothing is added when debug is off.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.AuthenticationResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LoggingCallback implements AuthenticationHandler.Callback {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingCallback.class);

    private final AuthenticationHandler.Callback delegateCallback;
    private final String description;
    private final String principal;

    /**
     * Checked once per request: if debug is off here, the original callback is returned, and this
     * request's decision is not logged even if debug is switched on before the callback fires.
     */
    static AuthenticationHandler.Callback create(AuthenticationHandler.Callback callback, String description, String principal) {
        if (LOG.isDebugEnabled()) {
            return new LoggingCallback(callback, description, principal);
        } else {
            return callback;
        }
    }

    private LoggingCallback(AuthenticationHandler.Callback delegate, String description, String principal) {
        this.delegateCallback = delegate;
        this.description = description;
        this.principal = principal;
    }

    @Override
    public void allow() {
        LOG.debug("{} allowed access to {}", description, principal);
        delegateCallback.allow();
    }

    @Override
    public void allow(AuthenticationResult authenticationResult) {
        // Both allow variants log the same message; the AuthenticationResult is forwarded but not
        // logged.
        LOG.debug("{} allowed access to {}", description, principal);
        delegateCallback.allow(authenticationResult);
    }

    @Override
    public void deny() {
        LOG.debug("{} denied access to {}", description, principal);
        delegateCallback.deny();
    }

    @Override
    public void abstain() {
        LOG.debug("{} abstained from decision for {}", description, principal);
        delegateCallback.abstain();
    }

}
