package com.dortaria.diffusion.api.adapters.rss;

import org.w3c.dom.Element;

/**
 * Represents an Image in the RSS document.
 */
@Deprecated
public final class RSSImage
    extends RSSElement {

    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    /**
     * Constructor.
     *
     * @param theElement The DOM element representation.
     */
    RSSImage(Element theElement) {
        // Package-private, so only code in this package creates images from parsed elements.
        super(theElement);
    }

    /**
     * Returns the width value.
     *
     * @return The value.
     */
    public String getWidth() {
        // Returned as text; the value is not converted to a number here.
        return getElementText(WIDTH);
    }

    /**
     * Returns the height value.
     *
     * @return The value.
     */
    public String getHeight() {
        return getElementText(HEIGHT);
    }

    /**
     * Returns the URL value.
     *
     * @return The value.
     */
    public String getURL() {
        // Child element names are matched exactly, since XML names are case-sensitive.
        return getElementText("url");
    }

}
