package com.dortaria.diffusion.api.adapters.rss;

import org.w3c.dom.Element;

/**
 * Represents a Text Input in the RSS document.
 */
@Deprecated
public final class RSSTextInput
    extends RSSElement {

    /**
     * Constructor.
     *
     * @param theElement The DOM element representation.
     */
    RSSTextInput(Element theElement) {
        // Package-private, so only code in this package creates instances.
        super(theElement);
    }

    /**
     * Returns the Description value.
     *
     * @return The value.
     */
    public String getDescription() {
        return getElementText("description");
    }

    /**
     * Returns the Name value.
     *
     * @return The value.
     */
    public String getName() {
        // Returned exactly as the element text; nothing is trimmed or checked here.
        return getElementText("name");
    }

}
