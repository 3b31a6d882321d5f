/*
 * Holds a server's security settings: the name of an authorisation handler class and a list of
 * authentication handler configs, which it also serves through AuthenticationManagerConfiguration.
 * Each setter first calls failIfLocked, so changes are refused once ServerConfigImpl.setLocked has
 * locked this part along with the rest of the server config.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the security configuration.
 */
public final class SecurityConfigImpl extends ConfigImpl
        implements SecurityConfig, AuthenticationManagerConfiguration {

    private final ServerConfig theServer;
    private volatile String authorisationHandlerClass = null;
    private volatile List<AuthenticationHandlerConfig> authenticationHandlers;

    /**
     * Constructor.
     *
     * @param server the parent server config
     */
    public SecurityConfigImpl(ServerConfig server) {
        // Starts with an empty list, so the getter returns an empty list, not null, before any
        // handlers are set.
        this.authenticationHandlers = Collections.emptyList();
        theServer = server;
    }

    @Override
    public ServerConfig getServer() {
        return theServer;
    }

    @Override
    public void setAuthorisationHandlerClass(String className) throws ConfigException {
        failIfLocked();
        authorisationHandlerClass = className;
    }

    @Override
    public String getAuthorisationHandlerClass() {
        return authorisationHandlerClass;
    }

    @Override
    public void setAuthenticationHandlers(List<? extends AuthenticationHandlerConfig> handlers)
            throws ConfigException {
        failIfLocked();
        // A null argument throws NullPointerException at handlers.size(); the copy keeps later
        // edits to the caller's list out of this config.
        List<AuthenticationHandlerConfig> newList =
                new ArrayList<AuthenticationHandlerConfig>(handlers.size());
        newList.addAll(handlers);
        // The whole list is swapped in one volatile write, so readers see either the old list or
        // the complete new one.
        authenticationHandlers = newList;
    }

    @Override
    public List<AuthenticationHandlerConfig> getAuthenticationHandlers() {
        return authenticationHandlers;
    }
}
