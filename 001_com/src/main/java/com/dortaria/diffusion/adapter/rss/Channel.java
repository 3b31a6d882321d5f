package com.dortaria.diffusion.adapter.rss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The channel of an RSS document.
 */
public final class Channel {

    private final List<Item> theItems;

    Channel(Element element) {
        List<Item> items = new ArrayList<Item>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && "item".equals(child.getNodeName())) {
                items.add(new Item((Element) child));
            }
        }
        theItems = Collections.unmodifiableList(items);
    }

    /**
     * @return the items of the channel, in document order
     */
    public List<Item> getItems() {
        return theItems;
    }
}
