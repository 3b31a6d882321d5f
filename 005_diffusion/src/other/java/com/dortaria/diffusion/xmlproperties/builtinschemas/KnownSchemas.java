/*
 * Builds one combined W3C XML Schema from a fixed list of XSD classpath resources when the single
 * enum constant is initialised, and hands the same Schema instance to every caller. The list
 * contains CommonTypes.xsd plus the schema files that KnownConfigurationTypes reads. If the schema
 * cannot be compiled, a SAXException is rethrown as AssertionError, which makes initialising this
 * enum fail.
 */
package com.dortaria.diffusion.xmlproperties.builtinschemas;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public enum KnownSchemas {
  KNOWN_SCHEMAS;

  /**
   * The paths have no leading slash. The constructor adds one so that the lookup is absolute from
   * the classpath root.
   */
  private final String[] knownSchemas = new String[]{
      "com/dortaria/diffusion/xmlproperties/resources/CommonTypes.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Aliases.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/ConnectionValidationPolicy.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Connectors.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Env.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Logs.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Management.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Mime.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Replication.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Server.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/Statistics.xsd",
      "com/dortaria/diffusion/xmlproperties/resources/WebServer.xsd"
  };

  private final Schema schema;

  private KnownSchemas() {
    StreamSource[] sources = new StreamSource[knownSchemas.length];
    for (int i = 0; i < knownSchemas.length; i++) {
      // The sources are passed to the factory in array order, with CommonTypes.xsd first.
      sources[i] = new StreamSource(getClass().getResourceAsStream("/" + knownSchemas[i]));
    }
    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    try {
      // The schema is compiled once here. getKnownSchemas returns this same instance and never
      // rebuilds it.
      schema = schemaFactory.newSchema(sources);
    } catch (SAXException e) {
      throw new AssertionError(e); // An Exception here indicates a defect in the known schemas.
    }
  }

  /**
   * @return the schema built from the known XSD files.
   */
  public Schema getKnownSchemas() {
    return schema;
  }
}
