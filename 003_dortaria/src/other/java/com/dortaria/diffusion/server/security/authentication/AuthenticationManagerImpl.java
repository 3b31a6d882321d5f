/*
 * Builds one composite authentication handler from the configured handler list and forwards every
 * authentication request to it. Each entry becomes either a locally instantiated handler class or
 * a control-service handler from the adapter. Each handler is wrapped in
 * AuthenticationHandlerBulkhead before being combined in configuration order. With no entries, a
 * shared handler that allows every session is used instead, and hasHandler reports false by
 * comparing identity with it.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.CompositeAuthenticationHandler;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication manager delegating to the configured authentication
 * handlers, allowing all sessions if none are configured.
 */
@Immutable
public final class AuthenticationManagerImpl implements AuthenticationManager {
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationManagerImpl.class);

    private final AuthenticationHandler compositeDelegate;

    /**
     * Constructor.
     *
     * @param securityHandlerContainer The handler container.
     * @param configuration The authentication manager configuration.
     * @param controlServiceAdapter adapt control service handlers
     * @throws InstantiateInstanceException if an authentication handler could
     *         not be loaded
     */
    public AuthenticationManagerImpl(
            ApplicationContainer securityHandlerContainer,
            AuthenticationManagerConfiguration configuration,
            ControlAuthenticationAdapter controlServiceAdapter) throws InstantiateInstanceException {
        final List<AuthenticationHandlerConfig> handlerConfigs = configuration.getAuthenticationHandlers();
        // An empty list allows everyone rather than denying; hasHandler lets callers tell this
        // case apart.
        if (handlerConfigs.isEmpty()) {
            compositeDelegate = NULL_HANDLER;
        } else {
            final List<AuthenticationHandler> handlers = new ArrayList<>(handlerConfigs.size());
            for (AuthenticationHandlerConfig config : handlerConfigs) {
                final AuthenticationHandler handler;

                // Any config that is not a server handler config is cast to the control handler
                // config type.
                if (config instanceof ServerAuthenticationHandlerConfig) {
                    final ServerAuthenticationHandlerConfig serverConfig =
                            (ServerAuthenticationHandlerConfig) config;

                    try {
                        handler = securityHandlerContainer.instantiate(AuthenticationHandler.class, serverConfig.getClassName());
                    } catch (InstantiateInstanceException e) {
                        if (LOG.isErrorEnabled()) {
                            LOG.error(
                                    I18nUtils.getText("SECURITY_AUTHENTICATION_HANDLER_CREATION_EXCEPTION"),
                                    config,
                                    e);
                        }
                        // Rethrown after logging, so one unloadable class stops the whole manager
                        // from being built.
                        throw e;
                    }
                } else {
                    final ControlAuthenticationHandlerConfig controlConfig =
                            (ControlAuthenticationHandlerConfig) config;
                    final String handlerName = controlConfig.getHandlerName();
                    handler = controlServiceAdapter.createHandler(handlerName);
                }

                // An exception thrown from this handler becomes a deny on its callback instead of
                // propagating into the composite.
                handlers.add(new AuthenticationHandlerBulkhead(handler));
            }

            // The handlers keep the order of the configuration list.
            compositeDelegate = new CompositeAuthenticationHandler(handlers);
        }
    }

    @Override
    public boolean hasHandler() {
        // Identity comparison: true only when at least one handler config was present at
        // construction.
        return compositeDelegate != NULL_HANDLER;
    }

    @Override
    public void authenticate(
            String principal,
            Credentials credentials,
            SessionDetails sessionDetails,
            Callback callback) {
        // The caller's callback is wrapped again, so with debug on the overall outcome is logged
        // under "AuthenticationManager" as well as each handler's own decision.
        compositeDelegate.authenticate(principal, credentials, sessionDetails, LoggingCallback.create(callback, "AuthenticationManager", principal));
    }

    /**
     * Static, so every instance shares it and the identity check in hasHandler holds; it allows
     * without looking at the principal, credentials or details.
     */
    private static final AuthenticationHandler NULL_HANDLER = new AuthenticationHandler() {
        @Override
        public void authenticate(
                String principal,
                Credentials credentials,
                SessionDetails sessionDetails,
                Callback callback) {
            callback.allow();
        }
    };
}
