package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.XMLProperties;

/**
 * Superclass for all events associated with loading, saving and unloading
 * of the XML server properties exposed to Publishers via the API.
 *
 */
public abstract class XMLPropertiesEvent extends ServerEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param p object associated with event
	 */
	public XMLPropertiesEvent(XMLProperties p) {
		super(p);
	}

	/**
	 * Get (api) properties associated with event
	 * @return properties
	 */
	XMLProperties getProperties() {
		return (XMLProperties)getSource();
	}
}
