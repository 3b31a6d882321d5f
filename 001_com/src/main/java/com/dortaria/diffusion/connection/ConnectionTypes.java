/*
 * Maps the one-byte connection type codes sent by peers to ClientType values and display names,
 * and turns the type token of an HTTP connection into such a code. Codes fall in bands: 0x01–0x02
 * for publishers, 0x10–0x1d for native clients, 50–59 for HTTP clients and 60–63 for web socket
 * clients. Both lookup maps are filled once in the static initializer and only read afterwards.
 */
package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.ClientType;

import java.util.HashMap;

/**
 * Defines the allowed connection types.
 */
public final class ConnectionTypes {
	/**
	 * Publisher codes; they have display names but no ClientType entry, so getClientType returns
	 * null for them.
	 */
	public static final byte EVENT_PUBLISHER = 0x01;
	public static final byte EXTERNAL_PUBLISHER = 0x02;

	/**
	 * Native client codes. isClientType accepts anything from 0x10 to 49, so each of these, and
	 * any unlisted code in that span, counts as a client.
	 */
	public static final byte PUBLISHER_CLIENT = 0x10;
	public static final byte UNSPECIFIED_CLIENT = 0x14;
	public static final byte JAVA_CLIENT = 0x15;
	public static final byte DOTNET_CLIENT = 0x16;
	public static final byte FLASH_CLIENT = 0x17;
	public static final byte SILVERLIGHT_CLIENT = 0x18;
	public static final byte IPHONE_CLIENT = 0x19;
	public static final byte J2ME_CLIENT = 0x1a;
	public static final byte ANDROID_CLIENT = 0x1b;
	public static final byte BLACKBERRY_CLIENT = 0x1c;
	public static final byte C_CLIENT = 0x1d;

	/**
	 * HTTP client codes, all inside the 50–59 span tested by isHTTPClientType.
	 */
	public static final byte HTTP_IFRAME_CLIENT = 50;
	public static final byte HTTP_BROWSER_CLIENT = 51;
	public static final byte HTTP_JAVA_CLIENT = 52;
	public static final byte HTTP_FLASH_CLIENT = 53;
	public static final byte HTTP_DOTNET_CLIENT = 54;
	public static final byte HTTP_SILVERLIGHT_CLIENT = 55;
	public static final byte HTTP_USER_CLIENT = 59;

	/**
	 * Web socket client codes; at 60 and above they satisfy neither isClientType nor
	 * isHTTPClientType.
	 */
	public static final byte WEBSOCKET_JAVA_CLIENT = 60;
	public static final byte WEBSOCKET_DOTNET_CLIENT = 61;
	public static final byte WEBSOCKET_BROWSER_CLIENT = 62;
	public static final byte WEBSOCKET_USER_CLIENT = 63;

	/**
	 * Tokens an HTTP connection may use to name its client kind, each as a letter or as the
	 * decimal text of the matching code, e.g. "J" and "52" both mean HTTP_JAVA_CLIENT.
	 */
	public static final String HTTP_TYPE_BROWSER = "B";
	public static final String HTTP_TYPE_BROWSER_NUMBER = "51";
	public static final String HTTP_TYPE_JAVA = "J";
	public static final String HTTP_TYPE_JAVA_NUMBER = "52";
	public static final String HTTP_TYPE_FLASH = "F";
	public static final String HTTP_TYPE_FLASH_NUMBER = "53";
	public static final String HTTP_TYPE_DOTNET = "N";
	public static final String HTTP_TYPE_DOTNET_NUMBER = "54";
	public static final String HTTP_TYPE_SILVERLIGHT = "S";
	public static final String HTTP_TYPE_SILVERLIGHT_NUMBER = "55";
	public static final String HTTP_TYPE_USER = "U";
	public static final String HTTP_TYPE_USER_NUMBER = "59";

	/**
	 * Web socket tokens reuse the HTTP letters, so a letter identifies a code only once the
	 * transport is known; the numeric forms differ.
	 */
	public static final String WEBSOCKET_TYPE_JAVA = "J";
	public static final String WEBSOCKET_TYPE_JVA_NUMER = "60";
	public static final String WEBSOCKET_TYPE_DOTNET = "N";
	public static final String WEBSOCKET_TYPE_DOTNET_NUMBER = "61";
	public static final String WEBSOCKET_TYPE_BROWSER = "B";
	public static final String WEBSOCKET_TYPE_BROWSER_NUMBER = "62";
	public static final String WEBSOCKET_TYPE_USER = "U";
	public static final String WEBSOCKET_TYPE_USER_NUMBER = "63";

	/**
	 * Code to ClientType, filled only in the static block below; looking up an unlisted code
	 * returns null.
	 */
	private static HashMap<Byte, ClientType> theClientTypes = new HashMap<Byte, ClientType>();
	/**
	 * Code to readable name, also filled only in the static block; unlike theClientTypes it covers
	 * the two publisher codes.
	 */
	private static HashMap<Byte, String> theDisplayNames;

	static {
		theClientTypes.put(PUBLISHER_CLIENT, ClientType.PUBLISHER);
		theClientTypes.put(UNSPECIFIED_CLIENT, ClientType.UNSPECIFIED);
		theClientTypes.put(JAVA_CLIENT, ClientType.JAVA);
		theClientTypes.put(DOTNET_CLIENT, ClientType.DOTNET);
		theClientTypes.put(FLASH_CLIENT, ClientType.FLASH);
		theClientTypes.put(SILVERLIGHT_CLIENT, ClientType.SILVERLIGHT);
		theClientTypes.put(IPHONE_CLIENT, ClientType.IPHONE);
		theClientTypes.put(J2ME_CLIENT, ClientType.J2ME);
		theClientTypes.put(ANDROID_CLIENT, ClientType.ANDROID);
		theClientTypes.put(BLACKBERRY_CLIENT, ClientType.BLACKBERRY);
		theClientTypes.put(C_CLIENT, ClientType.C_CLIENT);
		theClientTypes.put(HTTP_IFRAME_CLIENT, ClientType.HTTP_IFRAME);
		theClientTypes.put(HTTP_BROWSER_CLIENT, ClientType.HTTP_BROWSER);
		theClientTypes.put(HTTP_JAVA_CLIENT, ClientType.HTTP_JAVA);
		theClientTypes.put(HTTP_FLASH_CLIENT, ClientType.HTTP_FLASH);
		theClientTypes.put(HTTP_DOTNET_CLIENT, ClientType.HTTP_DOTNET);
		theClientTypes.put(HTTP_SILVERLIGHT_CLIENT,
				ClientType.HTTP_SILVERLIGHT);
		theClientTypes.put(HTTP_USER_CLIENT, ClientType.HTTP_USER);
		theClientTypes.put(WEBSOCKET_JAVA_CLIENT, ClientType.WEBSOCKET_JAVA);
		theClientTypes.put(WEBSOCKET_DOTNET_CLIENT, ClientType.WEBSOCKET_DOTNET);
		theClientTypes.put(WEBSOCKET_BROWSER_CLIENT, ClientType.WEBSOCKET_BROWSER);
		theClientTypes.put(WEBSOCKET_USER_CLIENT, ClientType.WEBSOCKET_USER);

		theDisplayNames = new HashMap<Byte, String>();
		theDisplayNames.put(EVENT_PUBLISHER, "Event Publisher");
		theDisplayNames.put(EXTERNAL_PUBLISHER, "External Publisher");
		theDisplayNames.put(PUBLISHER_CLIENT, "Publisher Client");
		theDisplayNames.put(UNSPECIFIED_CLIENT, "Unspecified Cient");
		theDisplayNames.put(JAVA_CLIENT, "Java Client");
		theDisplayNames.put(DOTNET_CLIENT, ".Net Client");
		theDisplayNames.put(FLASH_CLIENT, "Flash Client");
		theDisplayNames.put(SILVERLIGHT_CLIENT, "Silverlight Client");
		theDisplayNames.put(IPHONE_CLIENT, "IPhone Client");
		theDisplayNames.put(J2ME_CLIENT, "J2ME Client");
		theDisplayNames.put(ANDROID_CLIENT, "Android Client");
		theDisplayNames.put(BLACKBERRY_CLIENT, "Blackberry Client");
		theDisplayNames.put(C_CLIENT, "C Client");
		theDisplayNames.put(HTTP_IFRAME_CLIENT, "HTTP Iframe Client");
		theDisplayNames.put(HTTP_BROWSER_CLIENT, "HTTP Browser Client");
		theDisplayNames.put(HTTP_JAVA_CLIENT, "HTTP Java Client");
		theDisplayNames.put(HTTP_FLASH_CLIENT, "HTTP Flash Client");
		theDisplayNames.put(HTTP_DOTNET_CLIENT, "HTTP .Net Client");
		theDisplayNames.put(HTTP_SILVERLIGHT_CLIENT, "HTTP Silverlight Client");
		theDisplayNames.put(HTTP_USER_CLIENT, "HTTP User Client");
		theDisplayNames.put(WEBSOCKET_JAVA_CLIENT, "Web Socket Java Client");
		theDisplayNames.put(WEBSOCKET_DOTNET_CLIENT, "Web Socket .Net Client");
		theDisplayNames.put(WEBSOCKET_BROWSER_CLIENT, "Web Socket Browser Client");
		theDisplayNames.put(WEBSOCKET_USER_CLIENT, "Web Socket User Client");
	}

	/**
	 * Checks the letter and number of each kind in turn. A null, unknown or iframe token such as
	 * "50" falls through to HTTP_BROWSER_CLIENT, so the -1 start value is never returned. Example:
	 * "F" or "53" gives 53, "X" gives 51.
	 */
	public static byte getHTTPClientType(String type) {
		byte ret = -1;

		if (HTTP_TYPE_JAVA.equals(type)
				|| HTTP_TYPE_JAVA_NUMBER.equals(type)) {
			ret = HTTP_JAVA_CLIENT;
		} else if (HTTP_TYPE_FLASH.equals(type)
				|| HTTP_TYPE_FLASH_NUMBER.equals(type)) {
			ret = HTTP_FLASH_CLIENT;
		} else if (HTTP_TYPE_DOTNET.equals(type)
				|| HTTP_TYPE_DOTNET_NUMBER.equals(type)) {
			ret = HTTP_DOTNET_CLIENT;
		} else if (HTTP_TYPE_SILVERLIGHT.equals(type)
				|| HTTP_TYPE_SILVERLIGHT_NUMBER.equals(type)) {
			ret = HTTP_SILVERLIGHT_CLIENT;
		} else if (HTTP_TYPE_BROWSER.equals(type)
				|| HTTP_TYPE_BROWSER_NUMBER.equals(type)) {
			ret = HTTP_BROWSER_CLIENT;
		} else if (HTTP_TYPE_USER.equals(type)
				|| HTTP_TYPE_USER_NUMBER.equals(type)) {
			ret = HTTP_USER_CLIENT;
		} else {
			ret = HTTP_BROWSER_CLIENT;
		}

		return ret;
	}

	/**
	 * The byte is boxed to a Byte key; a code with no entry, such as EVENT_PUBLISHER, yields null.
	 */
	public static ClientType getClientType(byte connectionCode) {
		return theClientTypes.get(connectionCode);
	}

	public static String getDisplayName(byte connectionCode) {
		return theDisplayNames.get(connectionCode);
	}

	/**
	 * True for 16 through 49 inclusive; publisher codes and anything from 50 up fail this test.
	 */
	public static boolean isClientType(byte connectionCode) {
		return connectionCode > 0x0f && connectionCode < 50;
	}

	/**
	 * True for 50 through 59 inclusive, the HTTP band.
	 */
	public static boolean isHTTPClientType(byte connectionCode) {
		return connectionCode > 49 && connectionCode < 60;
	}
}
