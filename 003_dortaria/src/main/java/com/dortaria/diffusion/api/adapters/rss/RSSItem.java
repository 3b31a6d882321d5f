package com.dortaria.diffusion.api.adapters.rss;

import org.w3c.dom.Element;

/**
 * Represents an Item in the RSS document.
 */
@Deprecated
public final class RSSItem
    extends RSSElement {

    /**
     * Constructor.
     *
     * @param theElement The DOM element representation.
     */
    RSSItem(Element theElement) {
        // Package-private, so items are created only by code in this package from parsed elements.
        super(theElement);
    }

    /**
     * Returns the Author value.
     *
     * @return The value.
     */
    public String getAuthor() {
        // Each getter reads the text of the named child element of this item.
        return getElementText("author");
    }

    /**
     * Returns the Enclosure value.
     *
     * @return The value.
     */
    public String getEnclosure() {
        return getElementText("enclosure");
    }

    /**
     * Returns the Guid value.
     *
     * @return The value.
     */
    public String getGuid() {
        return getElementText("guid");
    }

    /**
     * Returns the PubDate value.
     *
     * @return The value.
     */
    public String getPubDate() {
        // The name must stay "pubDate" with that exact case, because XML names are case-sensitive.
        // The date is returned unparsed.
        return getElementText("pubDate");
    }

    /**
     * Returns the Source value.
     *
     * @return The value.
     */
    public String getSource() {
        return getElementText("source");
    }

    /**
     * Returns the Description value.
     *
     * @return The value.
     */
    public String getDescription() {
        return getElementText("description");
    }

}
