package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

/**
 * Parsed security configuration.
 *
 */
public final class SecurityConfigImpl extends ConfigImpl implements
		SecurityConfig {

	/** The server */
	private final ServerConfig theServer;

	/** The class name of the authorisation handler */
	private String theAuthorisationHandlerClass = null;


	/**
	 * Construct an empty security configuration.
	 * @param _server the server for this security configuration
	 */
	public SecurityConfigImpl(ServerConfig _server) {
		theServer = _server;
	}


	@Override
	public ServerConfig getServer() {
		return theServer;
	}


	@Override
	public void setAuthorisationHandlerClass(String _class)
			throws ConfigException {
		// The lock check runs before the assignment, so a locked configuration keeps its handler
		// class.
		failIfLocked();
		// Stored as given, untrimmed. Null is accepted and is also the initial value.
		theAuthorisationHandlerClass = _class;
	}


	@Override
	public String getAuthorisationHandlerClass() {
		return theAuthorisationHandlerClass;
	}

}
