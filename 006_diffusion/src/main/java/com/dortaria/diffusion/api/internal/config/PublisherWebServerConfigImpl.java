package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;

/**
 * Implementation of publisher web server configuration.
 *
 */
public final class PublisherWebServerConfigImpl extends ConfigImpl
	implements PublisherWebServerConfig {
	
	/**
	 * Owning publisher.
	 */
	private final PublisherConfig thePublisher;
	
	/**
	 * Enabled indicator.
	 */
	private boolean thisIsEnabled = false;
	
	/**
	 * Virtual host name.
	 */
	private String theVirtualHost = null;
	
	/**
	 * Alias file path.
	 */
	private String theAliasFile = null;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param publisher the owning publisher.
	 */
	public PublisherWebServerConfigImpl(PublisherConfig publisher) {
		// The web server starts disabled, with no virtual host and no alias file. The owning
		// publisher's setLocked also locks this instance.
		thePublisher = publisher;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig#getPublisher()
     */
	@Override
	public PublisherConfig getPublisher() {
		return thePublisher;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig#setEnabled(boolean)
     */
	@Override
	public void setEnabled(boolean isEnabled) throws ConfigException {
		// Throws ConfigException once locked, including when the lock was set through the owning
		// publisher.
		failIfLocked();
		thisIsEnabled = isEnabled;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig#isEnabled()
     */
	@Override
	public boolean isEnabled() {
		return thisIsEnabled;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig#setVirtualHost(java.lang.String)
     */
	@Override
	public void setVirtualHost(String host) throws ConfigException {
		failIfLocked();
		// Null is accepted and clears the virtual host.
		theVirtualHost = host;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig#getVirtualHost()
     */
	@Override
	public String getVirtualHost() {
		return theVirtualHost;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig#setAliasFile(java.lang.String)
     */
	@Override
	public void setAliasFile(String value) throws ConfigException {
		failIfLocked();
		theAliasFile = value;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig#getAliasFile()
     */
	@Override
	public String getAliasFile() {
		return theAliasFile;
	}

}
