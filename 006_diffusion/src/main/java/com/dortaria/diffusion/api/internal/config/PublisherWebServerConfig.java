package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;

/**
 * Publisher web server.
 */
public interface PublisherWebServerConfig extends Config {
	
	/**
	 * Returns the owning publisher.
	 * 
	 * @return the publisher configuration.
	 */
	public abstract PublisherConfig getPublisher();
	
	/**
	 * Sets whether the web server is enabled or not.
	 * 
	 * @param isEnabled whether enabled.
	 * @throws ConfigException if locked.
	 */
	public void setEnabled(boolean isEnabled) throws ConfigException;
	
	/**
	 * Returns whether the web server is enabled or not.
	 * 
	 * @return whether enabled.
	 */
	public boolean isEnabled();
	
	/**
	 * Sets the virtual hostname.
	 * 
	 * @param host the hostname or null.
	 * @throws ConfigException if locked.
	 */
	public void setVirtualHost(String host) throws ConfigException;
	
	/**
	 * Returns the virtual hostname.
	 * 
	 * @return the hostname or null.
	 */
	public String getVirtualHost();
	
	/**
	 * Sets the alias file.
	 * 
	 * @param value the alias file or null.
	 * @throws ConfigException if locked.
	 */
	public void setAliasFile(String value) throws ConfigException;
	
	/**
	 * Returns the alias file.
	 * 
	 * @return the alias file or null.
	 */
	public String getAliasFile();

}
