/*
 * Validates and stores the authentication handler list, a system authentication handler and an
 * authorisation handler class name. setAuthenticationHandlers checks every entry against one of
 * three handler kinds before replacing the list, so a failure leaves the earlier list and system
 * handler in place. The fields are volatile, so each replaced reference is visible to readers on
 * other threads.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Internal implementation of {@link SecurityConfig}.
 *
 */
public final class SecurityConfigImpl extends ConfigImpl implements SecurityConfig,
    AuthenticationManagerConfiguration {

    /**
     * Starts empty, and each successful setAuthenticationHandlers swaps in a new list rather than
     * changing this one.
     */
    private volatile List<AuthenticationHandlerConfig> authenticationHandlers = Collections.emptyList();
    /**
     * A default system handler exists from construction, and it is kept whenever a new handler
     * list contains no system handler.
     */
    private volatile SystemAuthenticationHandlerConfig systemAuthenticationHandler =
        new SystemAuthenticationHandlerConfigImpl();
    private volatile String authorisationHandlerClass;

    @Override
    public void setAuthenticationHandlers(List<? extends AuthenticationHandlerConfig> handlers)
        throws ConfigException {
        failIfLocked();

        // The new list is built locally and published only after every entry passes, so a
        // ConfigException midway leaves both fields unchanged.
        List<AuthenticationHandlerConfig> newList = new ArrayList<>(handlers.size());
        SystemAuthenticationHandlerConfig systemAuthentication = null;
        // Separate sets mean a control handler name and a server handler class name may be equal
        // without conflict.
        Set<String> controlHandlerNames = new HashSet<>();
        Set<String> serverHandlerNames = new HashSet<>();


        for (AuthenticationHandlerConfig handler : handlers) {
            // Types are tested in this order, so a handler implementing more than one of these
            // interfaces is treated as the first kind it matches.
            if (handler instanceof ControlAuthenticationHandlerConfig) {
                String handlerName = ((ControlAuthenticationHandlerConfig) handler).getHandlerName();
                if (handlerName == null) {
                    throw new ConfigException("Control authentication handler name is null");
                }
                // Set.add returns false for a name already seen. For example, with two control
                // handlers named 'a', the second one fails.
                if (!controlHandlerNames.add(handlerName)) {
                    throw new ConfigException("Multiple control authentication handlers for name '"
                        + handlerName + "'");
                }
            }
            else if (handler instanceof SystemAuthenticationHandlerConfig) {
                // At most one system handler is allowed per list, and it must have a hash scheme.
                if (systemAuthentication != null) {
                    throw new ConfigException("Duplicate system authentication handler");
                }
                systemAuthentication = (SystemAuthenticationHandlerConfig) handler;
                if (systemAuthentication.getHashScheme() == null) {
                    throw new ConfigException("Hash scheme not specified for system authentication handler");
                }
            }
            else if (handler instanceof ServerAuthenticationHandlerConfig) {
                String className = ((ServerAuthenticationHandlerConfig) handler).getClassName();
                if (className == null) {
                    throw new ConfigException("Server authentication handler class name is null");
                }

                // Server handlers are de-duplicated by class name, so the same class cannot appear
                // twice even with different settings.
                if (!serverHandlerNames.add(className)) {
                    throw new ConfigException("Multiple server authentication handlers for class '"
                        + className + "'");
                }
            }
            else {
                throw new ConfigException("Authentication handler class " + handler.getClass() + " not recognised");
            }

            newList.add(handler);
        }

        // Without a system entry, the previous system handler stays even though the list itself is
        // replaced.
        if (systemAuthentication != null) {
            systemAuthenticationHandler = systemAuthentication;
        }

        // The list keeps the handlers in the order given.
        authenticationHandlers = newList;
    }

    @Override
    public List<AuthenticationHandlerConfig> getAuthenticationHandlers() {
        return authenticationHandlers;
    }

    @Override
    public void setAuthorisationHandlerClass(String className) throws ConfigException {
        // The class name is stored as given, without validation, and null included.
        failIfLocked();
        authorisationHandlerClass = className;
    }

    @Override
    public String getAuthorisationHandlerClass() {
        return authorisationHandlerClass;
    }

    @Override
    public SystemAuthenticationHandlerConfig getSystemAuthenticationHandler() {
        return systemAuthenticationHandler;
    }
}
