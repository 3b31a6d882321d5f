package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;

/**
 * A Publisher Launcher configuration item.
 *
 */
public final class PublisherLauncherConfigImpl extends ConfigImpl
	implements PublisherLauncherConfig {
	
	/**
	 * Owning publisher.
	 */
	private final PublisherConfig thePublisher;

	/**
	 * The name.
	 */
	private final String theName;

	/**
	 * The description.
	 */
	private String theDescription = null;

	/**
	 * The client url.
	 */
	private String theURL = null;

	/**
	 * The icon path.
	 */
	private String theIcon = null;

	/**
	 * The category to display under.
	 */
	private String theCategory;

	/**
	 * Creates a new instance.
	 * 
	 * @param publisher the owning publisher or null.
	 * @param name the client name.
	 * @throws ConfigException
	 */
	public PublisherLauncherConfigImpl(PublisherConfig publisher, String name)
		throws ConfigException {
		// The publisher may be null for a launcher with no owner; only the name is validated.
		thePublisher = publisher;
		// The name is trimmed, so getName returns the trimmed form.
		theName = checkAndTrim("Publisher launcher name", name);
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#getPublisher()
	 */
	@Override
	public PublisherConfig getPublisher() {
		return thePublisher;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#getName()
	 */
	@Override
	public String getName() {
		return theName;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#setDescription(java.lang.String)
	 */
	@Override
	public void setDescription(String description) throws ConfigException {
	    failIfLocked();
		theDescription = description;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#getDescription()
	 */
	@Override
	public String getDescription() {
		return theDescription;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#setURL(java.lang.String)
	 */
	@Override
	public void setURL(String url) throws ConfigException {
	    failIfLocked();
	    // A null url is ignored and the current value stays, so this setter cannot clear the
	    // field.
	    if (url != null) {
	    	theURL = url;
	    }
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#getURL()
	 */
	@Override
	public String getURL() {
		return theURL;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#setIcon(java.lang.String)
	 */
	@Override
	public void setIcon(String icon) throws ConfigException {
	    failIfLocked();
	    theIcon = icon;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#getIcon()
	 */
	@Override
	public String getIcon() {
		return theIcon;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#setCategory(java.lang.String)
	 */
	@Override
	public void setCategory(String category) throws ConfigException {
	    failIfLocked();
		// theCategory has no initializer, so it is null until set.
		theCategory = category;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig#getCategory()
	 */
	@Override
	public String getCategory() {
		return theCategory;
	}

}
