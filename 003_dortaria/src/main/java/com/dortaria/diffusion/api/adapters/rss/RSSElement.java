package com.dortaria.diffusion.api.adapters.rss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of the parts of an RSS document, each over its DOM element.
 */
@Deprecated
public abstract class RSSElement {

    private final Element theElement;

    /**
     * Constructor.
     *
     * @param theElement The DOM element representation.
     */
    RSSElement(Element theElement) {
        this.theElement = theElement;
    }

    /**
     * Returns the text of the first child element of the given name.
     *
     * @param name The child element name.
     * @return The trimmed text, or null if there is no such child.
     */
    protected final String getElementText(String name) {
        NodeList children = theElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }
}
