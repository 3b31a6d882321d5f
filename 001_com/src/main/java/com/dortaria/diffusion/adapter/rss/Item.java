package com.dortaria.diffusion.adapter.rss;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An item of an RSS channel.
 */
public final class Item {

    private final Element theElement;

    Item(Element element) {
        theElement = element;
    }

    /**
     * @return the guid of the item, or null if it has none
     */
    public String getGuid() {
        return getElementText(theElement, "guid");
    }

    /**
     * @return the link of the item, or null if it has none
     */
    public String getLink() {
        return getElementText(theElement, "link");
    }

    /**
     * @return the title of the item, or null if it has none
     */
    public String getTitle() {
        return getElementText(theElement, "title");
    }

    /**
     * Returns the trimmed text of the first child element of the given name.
     */
    static String getElementText(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent().trim();
    }
}
