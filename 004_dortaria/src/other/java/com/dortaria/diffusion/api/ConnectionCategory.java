package com.dortaria.diffusion.api;

/**
 * Enumeration of connection categories
 *
 */
public enum ConnectionCategory {

    /** Client connection */
    CLIENT("Client"),

    /** Publisher connection */
    PUBLISHER("Publisher"),

    /** Raw socket connection */
    SOCKET("Socket"),

    /** browser client */
    BROWSER("Browser"),

    /** Browser client running in plugin */
    PLUGIN("Plugin"),

    /** Mobile device connection */
    MOBILE("Mobile"),

    /** HTTP tunnel connection */
    HTTP("HTTP"),

    /** WebSocket tunnel connection */
    WEBSOCKET("WebSocket"),

    /** Comet connection */
    COMET("Comet"),

    /** UDP connection */
    @Deprecated
    UDP("UDP"),

    /** IFrame Streaming connection */
    IFRAME_STREAMING("IFrame Streaming");

    /** the display name */
    private String theDisplayName;

    /**
     * Constructor
     *
     * @param aDisplayName the display name
     */
    private ConnectionCategory(String aDisplayName) {
        // Each constant's display name is set once here and never changes.
        theDisplayName = aDisplayName;
    }

    /**
     * Get the name suitable for user display.
     *
     * @return user display name
     */
    public String getDisplayName() {
        return theDisplayName;
    }

    /**
     * Returns the display name rather than the constant name, so logging and string concatenation
     * show "IFrame Streaming", not IFRAME_STREAMING. Use name() when the constant itself is
     * needed.
     */
    @Override
    public String toString() {
        return theDisplayName;
    }
}
