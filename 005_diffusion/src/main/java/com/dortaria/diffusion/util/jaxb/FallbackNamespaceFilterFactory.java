package com.dortaria.diffusion.util.jaxb;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * <p>
 * Filters XML documents such that the default namespace used is what you would expect from
 * specifying a namespace attribute in the {@link XmlRootElement} annotation. Unfortunately JAXB ignores this annotation/directive
 * entirely when unmarshalling XML. By adding this filter to your {@code XMLReader} the JAXB annotations may be honoured.
 * </p>
 * <p>
 * Note: JAXB {@link XmlSchema} namespace directive remains ignored as before.
 * </p>
 */
public final class FallbackNamespaceFilterFactory {

  private FallbackNamespaceFilterFactory() {
    // Only static methods
  }

  /**
   * A filter that delegates to the implementation filter except that it replaces no namepace in elements with
   * the fallback namespace
   */
  private static final class FallbackNamespaceFilter extends XMLFilterImpl {

    private final String fallbackNamespace;

    private FallbackNamespaceFilter(String namespace) {
      fallbackNamespace = namespace;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Only the element's namespace URI is replaced. qName and the attributes pass through
      // unchanged, so unprefixed attributes stay in no namespace.
      if (uri.isEmpty()) {
        super.startElement(fallbackNamespace, localName, qName, atts);
      } else {
        super.startElement(uri, localName, qName, atts);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // This must mirror startElement so that each end event carries the same namespace as its
      // start event.
      if (uri.isEmpty()) {
        super.endElement(fallbackNamespace, localName, qName);
      } else {
        super.endElement(uri, localName, qName);
      }
    }

  }

  /**
   * Returns a filter whose parent is a new namespace-aware SAX reader. Parse through the returned
   * filter, not its parent, or no rewriting takes place.
   */
  public static XMLFilterImpl createFallbackNamespaceFilter(String namespace) {
    try {
      XMLFilterImpl filter = new FallbackNamespaceFilter(namespace);
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // With namespace awareness the reader reports explicit namespaces in the uri argument, so
      // only elements with no namespace get the fallback.
      spf.setNamespaceAware(true);
      // Do not resolve external entities
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      filter.setParent(spf.newSAXParser().getXMLReader());
      return filter;
    } catch (ParserConfigurationException | SAXException e) {
      // Parser configuration failures surface as an unchecked error, so callers need no
      // checked-exception handling.
      throw new AssertionError(e); // Changing the parser config broke the installation.
    }
  }

  /**
   * Get the namespace for a class respecting there JAXB annotations. If the class's
   * {@link XmlRootElement#namespace()} is not {@code ##default} it is used, otherwise the namespace of the
   * {@link XmlSchema} on the package is used.
   *
   * @param rootType the class to look into the namepace for.
   * @return the namepace to for elements of this class.
   * @throws IllegalArgumentException if the class has no {@link XmlRootElement}, or a namespace is needed from the
   *         package and it has no {@link XmlSchema}.
   */
  public static String getNamespace(Class<?> rootType) {
    XmlRootElement rootElement = rootType.getAnnotation(XmlRootElement.class);
    if (rootElement == null) {
      throw new IllegalArgumentException(rootType + " is not annotated @XmlRootElement.");
    } else if (!"##default".equals(rootElement.namespace())) {
      // "##default" is the annotation's value for an unset namespace, so in that case the
      // package's @XmlSchema is used instead. Both returned strings are interned.
      return rootElement.namespace().intern();
    }
    XmlSchema schema = rootType.getPackage().getAnnotation(XmlSchema.class);
    if (schema == null) {
      throw new IllegalArgumentException(rootType.getPackage() + " is not annotated @XmlSchema.");
    } else {
      return schema.namespace().intern();
    }
  }

}
