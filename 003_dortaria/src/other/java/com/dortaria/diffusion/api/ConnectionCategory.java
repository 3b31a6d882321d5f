package com.dortaria.diffusion.api;

/**
 * An enumeration of the different broad sets of connection types.
 */
public enum ConnectionCategory {
    /**
     * Client Connection
     */
    CLIENT("Client"),

    /**
     * Event Connection
     */
    EVENT("Event"),

    /**
     * Publisher Connection
     */
    PUBLISHER("Publisher"),

    /**
     * Socket Connection
     */
    SOCKET("Socket"),

    /**
     * Browser Connection
     */
    BROWSER("Browser"),

    /**
     * Plugin Connection
     */
    PLUGIN("Plugin"),

    /**
     * Mobile Connection
     */
    MOBILE("Mobile"),

    /**
     * HTTP Connection
     */
    HTTP("HTTP"),

    /**
     * WebSocket Connection
     */
    WEBSOCKET("WebSocket"),

    /**
     * Comet Connection
     */
    COMET("Comet"),

    /**
     * UDP Connection
     */
    UDP("UDP");

    /**
     * Enum display name
     */
    private String theDisplayName;

    /**
     * Constructor
     *
     * @param displayName Display name
     */
    ConnectionCategory(String displayName) {
        // The only assignment of the display name, so each constant keeps the name it was declared
        // with.
        theDisplayName = displayName;
    }

    /**
     * Return the enumeration's readable display name.
     *
     * @return Display name
     */
    public String getDisplayName() {
        return theDisplayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Gives the display name rather than the constant name, e.g. "WebSocket" for WEBSOCKET.
        // valueOf(toString()) therefore fails for most constants, so use name() where a round trip
        // is needed.
        return theDisplayName;
    }
}
