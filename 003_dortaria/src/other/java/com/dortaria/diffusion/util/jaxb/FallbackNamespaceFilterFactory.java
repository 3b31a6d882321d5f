package com.dortaria.diffusion.util.jaxb;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Factory for {@link XMLFilter} to allow a fallback namespace URI to be
 * applied to XML.
 *
 * @see XMLFilter
 */
public final class FallbackNamespaceFilterFactory {
    private FallbackNamespaceFilterFactory() {
    }

    private static final class FallbackNamespaceFilter extends XMLFilterImpl {

        private final String fallbackNamespace;

        public FallbackNamespaceFilter(String namespace) {
            this.fallbackNamespace = namespace;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // With a namespace-aware parser, an element without a namespace arrives with an empty
            // URI. That element is given the fallback namespace, and elements with any other URI
            // pass through unchanged.
            if (uri.isEmpty()) {
                super.startElement(fallbackNamespace, localName, qName, atts);
            }
            else {
                super.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // This must make the same substitution as startElement, or start and end events would
            // disagree on the element's namespace.
            if (uri.isEmpty()) {
                super.endElement(fallbackNamespace, localName, qName);
            }
            else {
                super.endElement(uri, localName, qName);
            }
        }

    }

    /**
     * Create a {@link XMLFilter} that applies the fallback namespace to
     * any element with an empty namespace. Elements with an existing namespace
     * are propagated as is.
     *
     * @param namespace the fallback namespace to apply
     * @return the {@link XMLFilter}
     */
    public static XMLFilter createFallbackNamespaceFilter(String namespace) {
        try {
            XMLFilter filter = new FallbackNamespaceFilter(namespace);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Without namespace awareness every element reports an empty URI, so the fallback
            // would replace namespaces the document states explicitly.
            spf.setNamespaceAware(true);
            // Do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            filter.setParent(spf.newSAXParser().getXMLReader());
            return filter;
        }
        catch (ParserConfigurationException e) {
            // The parser settings are fixed, so a failure here means the platform parser cannot
            // support them. This is not treated as a recoverable error.
            throw new AssertionError(e);
        }
        catch (SAXException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Obtain the namespace for the supplied type. The supplied type should be
     * annotated with {@link XmlRootElement}.
     *
     * @param rootType the type
     * @return the namespace, which could be {@code ""}
     */
    public static String getNamespace(Class<?> rootType) {
        final XmlRootElement rootElement = rootType.getAnnotation(XmlRootElement.class);
        if (rootElement == null) {
            throw new IllegalArgumentException(rootType + " is not annotated @XmlRootElement.");
        }
        // "##default" is the JAXB marker for a namespace left unspecified on the root element. In
        // that case the package-level @XmlSchema supplies it instead.
        if (!"##default".equals(rootElement.namespace())) {
            return rootElement.namespace().intern();
        }
        final XmlSchema schema = rootType.getPackage().getAnnotation(XmlSchema.class);
        if (schema == null) {
            throw new IllegalArgumentException(rootType.getPackage() + " is not annotated @XmlSchema.");
        }
        // Both paths intern the result, so equal namespaces share one String instance.
        return schema.namespace().intern();
    }

}
