package com.dortaria.diffusion.data.paged;

/**
 * The message protocol is encapsulated in this class.
 * 
 */
public final class PagedConstants {

    /**
     * Don't instantiate.
     */
    private PagedConstants() {
    }

    /**
     * Page notification - contains full page from server.
     */
    public static final String PAGE = "P";

    /**
     * Status notification - provides status from server.
     */
    public static final String STATUS = "S";

    /**
     * Update notification - updates a specific line.
     */
    public static final String UPDATE = "U";

    /**
     * Add notification - adds lines to the page.
     */
    public static final String ADD = "A";
}
