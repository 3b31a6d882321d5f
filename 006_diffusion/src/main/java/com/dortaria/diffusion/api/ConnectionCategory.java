package com.dortaria.diffusion.api;

/*******************************************************************************
 * Class:	ConnectionCategory
 *
 * Description: Provides a level of categorisation of connection types.
 *
 ******************************************************************************/
public enum ConnectionCategory {

				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> ENUM Values
				//--------------------------------------------------------------------------------------------------

	CLIENT("Client"),

	/**
	 * Kept as a constant so existing references still compile, and removing it would shift the
	 * ordinal of every constant after it.
	 */
	@Deprecated
	EVENT("Event"),
	
	PUBLISHER("Publisher"),
	
	SOCKET("Socket"),
	
	BROWSER("Browser"),
	
	PLUGIN("Plugin"),
	
	MOBILE("Mobile"),
	
	HTTP("HTTP"),
	
	WEBSOCKET("WebSocket"),
	
	COMET("Comet"),
	
	UDP("UDP"),
	
	/**
	 * toString returns these display strings, so valueOf needs the constant name:
	 * valueOf("IFRAME_STREAMING") works, but valueOf("IFrame Streaming") throws
	 * IllegalArgumentException.
	 */
	IFRAME_STREAMING("IFrame Streaming");

	
				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> Data Fields
				//--------------------------------------------------------------------------------------------------

	private String			theDisplayName;


				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> Constructors
				//--------------------------------------------------------------------------------------------------

	ConnectionCategory(String inDisplayName)
	{
		theDisplayName = inDisplayName;
	}

				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> Accessors
				//--------------------------------------------------------------------------------------------------

	/**
	 * Returns the name of this category to be used when displayed on a screen.
	 *
	 * @return				The display name of this category.
	 */
	public String getDisplayName()
	{
		return theDisplayName;
	}


				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> toString
				//--------------------------------------------------------------------------------------------------

	/**
	 * Default to string method which will return the same value as {@link #getDisplayName()}.
	 *
	 * @return				The display name of this category.
	 */
	@Override
	public String toString()
	{
		// Returns the display name rather than the constant name, so logging and string
		// concatenation show "WebSocket", not "WEBSOCKET".
		return theDisplayName;
	}

} // ConnectionCategory
