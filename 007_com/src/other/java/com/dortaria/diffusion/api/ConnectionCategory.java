package com.dortaria.diffusion.api;

/**
 * These categories are used to give a coarse grained way to reference groups
 * of related connection types.
 */
@Deprecated
public enum ConnectionCategory {
    /**
     * This category contains native client connection types.
     */
    CLIENT("Client"),

    /**
     * This category contains connection types representing web browser clients.
     */
    BROWSER("Browser"),

    /**
     * This category contains connection types that represent mobile clients.
     */
    MOBILE("Mobile"),

    /**
     * Connection types in this category represent an HTTP transport.
     */
    HTTP("HTTP"),

    /**
     * Connection types in this category represent a WebSocket transport.
     */
    WEBSOCKET("WebSocket");

    private String theDisplayName;

    ConnectionCategory(String displayName) {
        theDisplayName = displayName;
    }

    /**
     * Returns the display name of this category.
     * @return the display name.
     */
    public String getDisplayName() {
        return theDisplayName;
    }

    @Override
    public String toString() {
        // Returns the display name, not the constant name, so valueOf(toString()) fails for most
        // constants. For example, HTTP gives "HTTP" but WEBSOCKET gives "WebSocket".
        return theDisplayName;
    }
}
