/*
 * Builds the server's AuthenticationManager from configuration through the picocontainer provider
 * mechanism. provide() walks the handler configurations in order and turns each one into an
 * Authenticator. A server handler's class is instantiated in a container and wrapped in
 * ServerAuthenticatorBulkhead, a control handler comes from the client factory by name, and
 * anything else comes from the system factory. The ordered list is then handed to
 * AuthenticationManagerImpl. With no handlers configured it instead returns
 * NullAuthenticationManager, which allows every request with default roles; with only control
 * handlers it fails construction.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.utils.PropertyUtils;
import org.picocontainer.injectors.ProviderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Provides the authentication manager from the configuration.
 *
 */
@Immutable
public final class AuthenticationManagerProvider
        extends ProviderAdapter {

    private static final I18nLogger LOG = I18nLogger.getLogger(AuthenticationManagerProvider.class);

    /**
     * Construct the authentication manager.
     * 
     * @param securityHandlerContainer The container to instantiate the security handlers in.
     * @param configuration The configuration.
     * @param controlAuthenticatorFactory The factory to use to create control authenticators.
     * @param systemAuthenticatorFactory The factory to use to create the system authenticator.
     * @param defaultRoles The configured default roles to apply when no authenticator is configured.
     *
     * @return the authentication manager
     */
    public AuthenticationManager provide(
            ApplicationContainer securityHandlerContainer,
            AuthenticationManagerConfiguration configuration,
            ClientAuthenticatorFactory controlAuthenticatorFactory,
            SystemAuthenticatorFactory systemAuthenticatorFactory,
            DefaultRoles defaultRoles)
                    throws InstantiateInstanceException {

        List<AuthenticationHandlerConfig> handlerConfigs = configuration.getAuthenticationHandlers();

        // An empty list is a warning, not an error: every session is then allowed anonymously with
        // the roles that DefaultRoles gives for the empty principal.
        if (handlerConfigs.isEmpty()) {
            LOG.warn("SECURITY_AUTHENTICATION_NO_HANDLERS");
            return new NullAuthenticationManager(defaultRoles);
        }

        /* Build the list of authenticators and candidates */
        List<Authenticator> authenticators = new ArrayList<>(handlerConfigs.size());

        /* Assume only control authenticators are configured until proven otherwise */
        boolean onlyControl = true;

        // Configuration order is kept, and list position decides the order in which
        // AuthenticationManagerImpl consults the authenticators, each abstention moving on to the
        // next. For example, configs [control "a", server X] give [control a, bulkhead(X)], and
        // onlyControl ends false.
        for (AuthenticationHandlerConfig config : handlerConfigs) {
            Authenticator authenticator;

            if (config instanceof ServerAuthenticationHandlerConfig) {
                authenticator = createServerAuthenticator((ServerAuthenticationHandlerConfig) config,
                        securityHandlerContainer);

                /* There is a server authenticator */
                onlyControl = false;
            }
            else if (config instanceof ControlAuthenticationHandlerConfig) {
                ControlAuthenticationHandlerConfig controlConfig = (ControlAuthenticationHandlerConfig) config;

                // Only the handler name is passed, and the factory decides what the authenticator
                // forwards to. If the result is a ClientAuthenticator, AuthenticationManagerImpl
                // indexes it by getHandlerName() with Collectors.toMap, which throws
                // IllegalStateException when two of them share a name.
                authenticator = controlAuthenticatorFactory.createAuthenticator(controlConfig.getHandlerName());
            }
            else {
                // Any config that is neither a server nor a control type lands here, and its
                // contents are not read; the system authenticator comes from the factory alone.
                authenticator = systemAuthenticatorFactory.newAuthenticator();

                /* The system authenticator is not a control authenticator */
                onlyControl = false;
            }

            authenticators.add(authenticator);
        }

        // This is still true only when every configuration was a control handler, e.g. [control
        // "a", control "b"]. The message is both logged and thrown, so provide() fails instead of
        // returning a manager.
        if (onlyControl) {
            I18nLogger.Translation translation =
                    I18nUtils.formatMessage("SECURITY_AUTHENTICATION_ONLY_CONTROL_HANDLERS");
            LOG.error(translation);
            throw new InstantiateInstanceException(translation.getText());
        }

        return new AuthenticationManagerImpl(authenticators);
    }

    private static Authenticator createServerAuthenticator(
            ServerAuthenticationHandlerConfig config,
            ApplicationContainer securityHandlerContainer)
                    throws InstantiateInstanceException {

        String className = config.getClassName();

        try {
            // The container instantiates the named class as an Authenticator, and the result is
            // wrapped in ServerAuthenticatorBulkhead before it joins the chain.
            return new ServerAuthenticatorBulkhead(securityHandlerContainer.instantiate(Authenticator.class,
                    className));
        }
        catch (InstantiateInstanceException ex) {
            // The failure is logged with the class name here, then rethrown unchanged so provide()
            // fails as well.
            LOG.error("SECURITY_AUTHENTICATION_HANDLER_CREATION_EXCEPTION", className, ex);
            throw ex;
        }
    }

    /**
     * The authentication manager when no authentication handlers are configured.
     */
    @Immutable
    private static final class NullAuthenticationManager implements AuthenticationManager {

        private final DefaultRoles defaultRoles;

        NullAuthenticationManager(DefaultRoles defaultRoles) {
            this.defaultRoles = defaultRoles;
        }

        @Override
        public void authenticate(String principal, Credentials credentials, Map<String, String> sessionProperties,
                Map<String, String> proposedProperties, Callback callback) {

            // Principal, credentials and both property maps are ignored; the answer is always
            // allow, never deny.
            callback.allow(anonymousProperties(principal));
        }

        @Override
        public void clientAuthenticate(String handlerName, String principal, Credentials credentials,
                Map<String, String> sessionProperties, Map<String, String> proposedProperties,
                ClientAuthenticator.ClientCallback callback) {

            // This behaves the same as authenticate: the handler name is ignored, and the
            // ClientCallback never receives fail().
            callback.allow(anonymousProperties(principal));
        }

        @Override
        public String toString() {
            return "Authentication Manager (default)";
        }

        private Map<String, String> anonymousProperties(String principal) {
            if (!"".equals(principal)) {
                LOG.debug("no configured authentication handler - ignoring supplied principal '{}'", principal);
            }

            // A fresh map is built on each call, so one session's map is never shared with
            // another. $Principal is always the empty string whatever was supplied, and $Roles is
            // the default role set for that empty principal, serialized by
            // PropertyUtils.setToString.
            Map<String, String> properties = new HashMap<>();
            properties.put("$Principal", "");
            properties.put("$Roles", PropertyUtils.setToString(defaultRoles.forPrincipal("")));

            return properties;
        }
    }
}
