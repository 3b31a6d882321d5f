package com.dortaria.diffusion.api;

import java.util.List;

/*******************************************************************************
 * Interface:	ConnectionType
 *
 * Description: Provides information about the connection and the category of the
 * connection.
 *
 ******************************************************************************/
public interface ConnectionType {

				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> Accessors
				//--------------------------------------------------------------------------------------------------

	/**
	 * Returns the human readable name of this connection type.
	 *
	 * @return				The name of the connection type.
	 */
	public abstract String getDisplayName();

	/**
	 * Check to see if this connection is associated with the provided category.
	 *
	 * @param inCategory	The category to check with
	 * @return				True if associated, false if not associated.
	 */
	public abstract boolean isCategory(ConnectionCategory inCategory);

	/**
	 * Returns the categories of this connection.
	 *
	 * @return				The connection categories.
	 */
	public abstract List<ConnectionCategory> getCategories();

} // ConnectionType
