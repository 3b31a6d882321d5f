package com.dortaria.diffusion.api;

import com.dortaria.diffusion.connection.ConnectionTypes;

/**
 * The types of client, each with the connection code it is known by in
 * ConnectionTypes and the category it belongs to.
 */
public enum ClientType {
	PUBLISHER(ConnectionTypes.PUBLISHER_CLIENT, ClientCategory.PUBLISHER),
	UNSPECIFIED(ConnectionTypes.UNSPECIFIED_CLIENT, ClientCategory.SOCKET),
	JAVA(ConnectionTypes.JAVA_CLIENT, ClientCategory.SOCKET),
	DOTNET(ConnectionTypes.DOTNET_CLIENT, ClientCategory.SOCKET),
	FLASH(ConnectionTypes.FLASH_CLIENT, ClientCategory.SOCKET),
	SILVERLIGHT(ConnectionTypes.SILVERLIGHT_CLIENT, ClientCategory.SOCKET),
	IPHONE(ConnectionTypes.IPHONE_CLIENT, ClientCategory.SOCKET),
	J2ME(ConnectionTypes.J2ME_CLIENT, ClientCategory.SOCKET),
	ANDROID(ConnectionTypes.ANDROID_CLIENT, ClientCategory.SOCKET),
	BLACKBERRY(ConnectionTypes.BLACKBERRY_CLIENT, ClientCategory.SOCKET),
	C_CLIENT(ConnectionTypes.C_CLIENT, ClientCategory.SOCKET),
	HTTP_IFRAME(ConnectionTypes.HTTP_IFRAME_CLIENT, ClientCategory.HTTP),
	HTTP_BROWSER(ConnectionTypes.HTTP_BROWSER_CLIENT, ClientCategory.HTTP),
	HTTP_JAVA(ConnectionTypes.HTTP_JAVA_CLIENT, ClientCategory.HTTP),
	HTTP_FLASH(ConnectionTypes.HTTP_FLASH_CLIENT, ClientCategory.HTTP),
	HTTP_DOTNET(ConnectionTypes.HTTP_DOTNET_CLIENT, ClientCategory.HTTP),
	HTTP_SILVERLIGHT(ConnectionTypes.HTTP_SILVERLIGHT_CLIENT, ClientCategory.HTTP),
	HTTP_USER(ConnectionTypes.HTTP_USER_CLIENT, ClientCategory.HTTP),
	WEBSOCKET_JAVA(ConnectionTypes.WEBSOCKET_JAVA_CLIENT, ClientCategory.WEBSOCKET),
	WEBSOCKET_DOTNET(ConnectionTypes.WEBSOCKET_DOTNET_CLIENT, ClientCategory.WEBSOCKET),
	WEBSOCKET_BROWSER(ConnectionTypes.WEBSOCKET_BROWSER_CLIENT, ClientCategory.WEBSOCKET),
	WEBSOCKET_USER(ConnectionTypes.WEBSOCKET_USER_CLIENT, ClientCategory.WEBSOCKET);

	private final byte theConnectionType;
	private final ClientCategory theCategory;

	ClientType(byte connectionType, ClientCategory category) {
		theConnectionType = connectionType;
		theCategory = category;
	}

	/**
	 * @return the connection code of this type, as defined in ConnectionTypes
	 */
	public byte getConnectionType() {
		return theConnectionType;
	}

	/**
	 * @param category the category to test
	 * @return true if this type belongs to the given category
	 */
	public boolean isCategory(ClientCategory category) {
		return theCategory == category;
	}
}
