package com.dortaria.diffusion.api.internal.connection;

/**
 * The kind of client library at the far end of a connection.
 */
public enum ClientType {
    JAVASCRIPT_BROWSER,
    JAVASCRIPT_FLASH,
    JAVASCRIPT_SILVERLIGHT,
    ANDROID,
    IOS,
    J2ME,
    FLASH,
    SILVERLIGHT,
    JAVA,
    DOTNET,
    C,
    PYTHON,
    MQTT,
    REST,
    INTERNAL,
    OTHER
}
