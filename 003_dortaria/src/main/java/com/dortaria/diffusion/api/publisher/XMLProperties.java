package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;

/**
 * Represents custom XML properties of a Publisher.
 */
public interface XMLProperties {

	/**
	 * Gets the name of this XML section.
	 * @return the name of this XML section
	 */
	public String getName();


	/**
	 * Gets the XML Schema for this XML Section.
	 * @return the XML Schema for this XML Section
	 * @throws  APIException if the schema cannot be obtained
	 */
	public String getSchema() throws APIException;


	/**
	 * Gets the publisher specific XML section itself.
	 * @return the publisher specific XML section itself
	 */
	public String getContent();


}
