package com.dortaria.diffusion.api.internal.xml;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Serialises an XML document to a String, without XML indentation, but it will
 * respect CDATA sections.
 */
public class FlatXMLSerializer {

    /**
     * The XML Document.
     */
    private Document theDocument;

    /**
     * The String builder.
     */
    private StringBuilder theStringBuilder;

    /**
     * Create a flat XML serialiser.
     *
     * @param doc the XML document
     */
    public FlatXMLSerializer(Document doc) {
        theDocument = doc;
        theStringBuilder = new StringBuilder();
    }

    /**
     * Serialise the XML document.
     *
     * @return document as a String
     */
    public String serialize() {
        // Resetting the length lets one serializer be called repeatedly, each call returning only
        // the current document rather than appending to earlier output.
        theStringBuilder.setLength(0);
        walk(theDocument);
        return theStringBuilder.toString();
    }

    /**
     * Walk the XML tree.
     *
     * @param node a node
     */
    private void walk(Node node) {
        Element elt;
        Node child;
        Text textNode;
        String text;
        Document doc;
        CDATASection cdata;

        // Node types other than element, text, document and CDATA (comments, processing
        // instructions and the like) have no case, so they and anything under them produce no
        // output.
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                elt = (Element) node;

                theStringBuilder.append("<");
                theStringBuilder.append(elt.getTagName());

                processAttributes(elt);
                child = elt.getFirstChild();

                // An element with no child nodes is written as "<tag/>", one with children as
                // "<tag>...</tag>". A whitespace-only child still counts, so "<a> </a>" becomes
                // "<a></a>", not "<a/>".
                boolean hasChildren = elt.hasChildNodes();

                if (hasChildren) {
                    theStringBuilder.append(">");
                }

                while (child != null) {
                    walk(child);
                    child = child.getNextSibling();
                }

                if (hasChildren) {
                    theStringBuilder.append("</");
                    theStringBuilder.append(elt.getTagName());
                    theStringBuilder.append(">");
                } else {
                    theStringBuilder.append("/>");
                }

                break;

            case Node.TEXT_NODE:
                textNode = (Text) node;
                // Trimming is what removes indentation: whitespace-only nodes emit nothing, and
                // real text loses its outer spaces too, so " a b " is written as "a b".
                text = textNode.getData().trim();

                if (text != null && text.length() > 0) {
                    theStringBuilder.append(escape(text));
                }
                break;

            // No XML declaration is written; only the document's children are walked.
            case Node.DOCUMENT_NODE:
                doc = (Document) node;

                child = doc.getFirstChild();

                while (child != null) {
                    walk(child);
                    child = child.getNextSibling();
                }

                break;

            case Node.CDATA_SECTION_NODE:
                cdata = (CDATASection) node;

                // CDATA content is written untrimmed, so its whitespace survives, unlike text
                // nodes.
                theStringBuilder.append("<![CDATA[");
                theStringBuilder.append(cdata.getData());
                theStringBuilder.append("]]>");

                break;
        }
    }

    /**
     * Process the attributes.
     *
     * @param el the element
     */
    private void processAttributes(Element el) {
        NamedNodeMap map = el.getAttributes();

        for (int i = 0; i < map.getLength(); i++) {
            Node attr = map.item(i);

            // Each attribute is written as a space then name="value", in the order the
            // NamedNodeMap returns them.
            theStringBuilder.append(" ");
            theStringBuilder.append(attr.getNodeName());
            theStringBuilder.append("=\"");
            theStringBuilder.append(escape(attr.getTextContent()));
            theStringBuilder.append("\"");
        }
    }

    /**
     * Escape the XML special characters in a text or attribute value.
     *
     * @param s the value
     * @return the escaped value
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
