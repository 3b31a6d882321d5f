package com.dortaria.diffusion.api.adapters.rss;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An RSS document passed to an {@link RSSTaskListener}, giving the items,
 * image and text input of its channel.
 */
@Deprecated
public final class RSSDocument {

    private final List<RSSItem> theItems = new ArrayList<RSSItem>();
    private RSSImage theImage;
    private RSSTextInput theTextInput;

    /**
     * Constructor.
     *
     * @param document The parsed RSS document.
     */
    RSSDocument(Document document) {
        NodeList channels = document.getElementsByTagName("channel");
        if (channels.getLength() == 0) {
            return;
        }
        NodeList children = channels.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (!(child instanceof Element)) {
                continue;
            }
            String name = child.getNodeName();
            if ("item".equals(name)) {
                theItems.add(new RSSItem((Element) child));
            }
            else if ("image".equals(name)) {
                theImage = new RSSImage((Element) child);
            }
            else if ("textInput".equals(name)) {
                theTextInput = new RSSTextInput((Element) child);
            }
        }
    }

    /**
     * @return The items of the channel, in document order.
     */
    public List<RSSItem> getItems() {
        return theItems;
    }

    /**
     * @return The image of the channel, or null.
     */
    public RSSImage getImage() {
        return theImage;
    }

    /**
     * @return The text input of the channel, or null.
     */
    public RSSTextInput getTextInput() {
        return theTextInput;
    }
}
