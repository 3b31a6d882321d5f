package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link SecurityConfig} represents the security configuration entry for a server. It is used to associate the details of the authorisation handler and authentication handlers
 * with a diffusion server deployment.
 */
public interface SecurityConfig extends Config {
    
    /**
     * Returns the server configuration the security entry belongs to.
     * 
     * @return the server
     */
    @Deprecated
    public ServerConfig getServer();
    
    /**
     * Sets the authorisation handler.
     * 
     * @param authorisationHandlerClass the authorisation handler class
     * 
     * @throws ConfigException
     */
    public void setAuthorisationHandlerClass(String authorisationHandlerClass) throws ConfigException;
    
    /**
     * Returns the authorisation handler.
     * 
     * @return the authorisation handler
     */
    public String getAuthorisationHandlerClass();
    
    /**
     * Sets the authentication handlers to use. The list can be created from the entries returned from {@link #getAuthenticationHandlers()}. 
     * 
     * @param authenticationHandlers the authentication handlers
     * 
     * @throws ConfigException
     */
    public void setAuthenticationHandlers(List<? extends AuthenticationHandlerConfig> authenticationHandlers) throws ConfigException;
    
    /**
     * Returns a list of authentication handler entries.
     * 
     * @return the list of authentication handler entries
     */
    public List<AuthenticationHandlerConfig> getAuthenticationHandlers();
    
}
