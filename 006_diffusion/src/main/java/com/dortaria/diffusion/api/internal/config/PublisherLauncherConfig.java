package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;

/**
 * A pre-defined map between menu items and initial data needed to build the web
 * page for a publisher client application.
 */
public interface PublisherLauncherConfig extends Config {

	/**
	 * Returns the owning publisher.
	 * 
	 * @return the publisher or null if not owned.
	 */
	public abstract PublisherConfig getPublisher();

	/**
	 * Returns the client application name. The launcher name is mapped to the
	 * menu item identity in the client page.
	 * 
	 * @return the name.
	 */
	public abstract String getName();

	/**
	 * Sets the client application description.
	 * 
	 * @param description the description or null.
	 * @throws ConfigException if locked.
	 */
	public abstract void setDescription(String description)
		throws ConfigException;

	/**
	 * Returns the client application description.
	 * 
	 * @return the description or null if not specified.
	 */
	public abstract String getDescription();

	/**
	 * Sets the java class name or DPL URI of the client application.
	 * 
	 * @param clientUrl the url or null.
	 * @throws ConfigException if locked.
	 */
	public abstract void setURL(String clientUrl) throws ConfigException;

	/**
	 * Returns the java class name or DPL URI of the client application.
	 * 
	 * @return the url or null if not specified.
	 */
	public abstract String getURL();

	/**
	 * Sets the reference to an image file holding an icon to represent the
	 * client on web pages. The image must be found relative to the root of the
	 * web server.
	 * 
	 * @param icon the image path or null.
	 * @throws ConfigException if locked.
	 */
	public abstract void setIcon(String icon) throws ConfigException;

	/**
	 * Returns the reference to an image file holding an icon to represent the
	 * client on web pages. The image must be found relative to the root of the
	 * web server.
	 * 
	 * @return the image path or null if not specified.
	 */
	public abstract String getIcon();

	/**
	 * Sets category name of the client. Categories allow items to be grouped on
	 * client pages.
	 * 
	 * @param category the category or null.
	 * @throws ConfigException if locked.
	 */
	public abstract void setCategory(String category) throws ConfigException;

	/**
	 * Returns category name of the client. Categories allow items to be grouped
	 * on client pages.
	 * 
	 * @return the category or null if not specified.
	 */
	public abstract String getCategory();

}
