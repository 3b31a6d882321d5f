package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.XMLProperties;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

/**
 * Implementation of {@link XMLProperties}, providing access to
 * read-only versions of the loaded server config.
 *
 */
public final class XMLPropertiesImpl implements XMLProperties {

	private XmlBaseProperties theProperties;

	/**
	 * Constructor
	 * @param p properties
	 */
	public XMLPropertiesImpl(XmlBaseProperties p) {
		theProperties = p;
	}

	@Override
	public String getName() {
		return theProperties.getPropertiesName();
	}

	@Override
	public String getSchema() throws APIException {
		return theProperties.getPropertiesXSD();
	}

	@Override
	public String getContent() {
		return theProperties.getPropertyContents();
	}

}
