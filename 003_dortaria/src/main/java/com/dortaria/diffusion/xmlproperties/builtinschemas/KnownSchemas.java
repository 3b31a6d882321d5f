/*
 * Compiles a fixed list of XSD files from the classpath into one W3C XML Schema. The schema is
 * built once, when the single enum constant is created, and getKnownSchemas then returns that same
 * instance. CommonTypes.xsd heads the list, and the list also holds JMSAdapter and License schemas
 * that have no KnownConfigurationTypes constant.
 */
package com.dortaria.diffusion.xmlproperties.builtinschemas;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Known schemas
 */
public enum KnownSchemas {

    /**
     * Known schemas
     */
    KNOWN_SCHEMAS;

    /**
     * Instance field initializers run before the constructor body, so this array is already filled
     * when the constructor loops over it.
     */
    private final String[] knownSchemas = new String[] {
        "com/dortaria/diffusion/xmlproperties/resources/CommonTypes.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Aliases.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/ConnectionValidationPolicy.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Connectors.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Env.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/JMSAdapter.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/License.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Logs.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Management.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Mime.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Publishers.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Replication.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Server.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/Statistics.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/SubscriptionValidationPolicy.xsd",
        "com/dortaria/diffusion/xmlproperties/resources/WebServer.xsd"
    };

    private final Schema schema;

    private KnownSchemas() {
        final StreamSource[] sources = new StreamSource[knownSchemas.length];
        for (int i = 0; i < knownSchemas.length; i++) {
            // The entries have no leading slash, so "/" is prepended to make the lookup start at
            // the classpath root rather than in this class's package.
            sources[i] = new StreamSource(getClass().getResourceAsStream("/" + knownSchemas[i]));
        }

        final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        try {
            schema = schemaFactory.newSchema(sources);
        } catch (SAXException e) {
            // This runs while the enum class initializes, so the error surfaces on the first use
            // of KNOWN_SCHEMAS, and the JVM will not retry initialization of the class afterwards.
            throw new AssertionError(e); // should not happen with known resources.
        }
    }

    /**
     * @return a schema allowing any of the known xml files.
     */
    public Schema getKnownSchemas() {
        return schema;
    }
}
